/*
 * A bottom-aligned bar of fixed height, built as a pull-to-refresh header for e.PULL_FROM_START,
 * that holds the edit, bulk and cancel buttons. Clicks on the buttons are forwarded to an
 * EditActionListener. Most of the inherited one-letter hooks are overridden as no-ops, and f()
 * reports the bar height. The bar has two looks: k() shows the edit/bulk group and hides cancel,
 * while showCancelButton swaps them, with cancelVisible keeping the swap from repeating.
 */
package com.dravano.ui.contactswidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.a.d;
import com.handmark.pulltorefresh.library.e;
import com.handmark.pulltorefresh.library.k;
import com.dravano.config.ConfigurationManager;
import com.priberio.mirage.R;

/**
 * This class is responsible for the mode change of the contacts
 * selection layout, along with its user actions
 */
public class ContactsWidgetEditLayout extends d implements View.OnClickListener {

    private TextView editButton;
    private TextView bulkButton;
    private TextView cancelButton;
    private ViewGroup editAndBulkLayout;

    private boolean bulkEnabled;

    private EditActionListener listener;

    public ContactsWidgetEditLayout(Context context) {
        this(context, null);
    }

    public ContactsWidgetEditLayout(Context context, AttributeSet attrs) {

        // Set parent class state
        super(context, e.PULL_FROM_START, k.a, null);

        // Set dimensions
        buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.contacts_widget_edit_button_height);
        // Full width, with the height from a dimension resource in pixels. Bottom gravity pins the
        // bar to the bottom edge of its parent frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                   buttonHeight);
        lp.gravity = Gravity.BOTTOM;

        // Set layout params
        setLayoutParams(lp);

        // Initialize data
        bulkEnabled = ConfigurationManager.getInstance().getBoolean("ContactsWidget.BulkFeatureEnabled", true);

        // Initialize layout and listeners
        editButton = (TextView) findViewById(R.id.contacts_widget_edit_button);
        editButton.setOnClickListener(this);

        cancelButton = (TextView) findViewById(R.id.contacts_widget_edit_button_cancel);
        cancelButton.setOnClickListener(this);

        editAndBulkLayout = (ViewGroup) findViewById(R.id.contacts_widget_scroll_view_edit_and_bulk_layout);

        bulkButton = (TextView) findViewById(R.id.contacts_widget_edit_button_bulk);
        bulkButton.setOnClickListener(this);
        // With bulk disabled, the button is gone and has no click listener, so onClick never sees
        // its id.
        bulkButton.setVisibility(bulkEnabled ? View.VISIBLE : View.GONE);
        bulkButton.setOnClickListener(bulkEnabled ? this : null);
    }

    public final void setListener(EditActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one listener call. With no listener set, clicks do nothing.
        switch (v.getId()) {

            case R.id.contacts_widget_edit_button:
                if (listener != null) {
                    listener.onEditClicked();
                }
                break;

            case R.id.contacts_widget_edit_button_bulk:
                if (listener != null) {
                    listener.onBulkEditClicked();
                }
                break;

            case R.id.contacts_widget_edit_button_cancel:
                if (listener != null) {
                    listener.onCancelClicked();
                }
                break;
        }
    }

    @Override
    protected final void a(Context context, int mode) {
        // Inflates the buttons into this view itself. The findViewById lookups in the constructor
        // need these children to exist.
        LayoutInflater.from(context).inflate(R.layout.contacts_widget_edit_layout, this);
    }

    @Override
    public final int f() {
        // The pixel height read in the constructor. ContactsWidgetScrollView.A() returns this
        // value.
        return buttonHeight;
    }

    @Override
    protected final void a(Drawable drawable) {
    }

    @Override
    protected final void a(float pullScrollY) {
    }

    @Override
    protected final int e() {
        return 0;
    }

    @Override
    protected final void a() {
    }

    @Override
    protected final void b() {
    }

    @Override
    protected final void c() {
    }

    @Override
    protected final void d() {
    }

    @Override
    public final void g() {
        super.g();
        // INVISIBLE rather than GONE, so both button groups keep their space while hidden.
        editAndBulkLayout.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void k() {
        super.k();
        // Restores the idle look. Clearing cancelVisible lets the next showCancelButton swap the
        // groups again.
        if (editAndBulkLayout != null) {
            editAndBulkLayout.setVisibility(View.VISIBLE);
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        cancelVisible = false;
    }

    private int  buttonHeight;
    private boolean cancelVisible;

    /**
     * Safe to call repeatedly: after the first swap, further calls do nothing until k() resets the
     * flag.
     */
    public final void showCancelButton() {
        if (!cancelVisible) {
            editAndBulkLayout.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelVisible = true;
        }
    }
}
