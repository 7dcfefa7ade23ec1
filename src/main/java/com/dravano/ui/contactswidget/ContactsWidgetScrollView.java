/*
 * Hosts a ContactItem inside the pull-to-refresh ScrollView and moves the widget between IDLE,
 * EDIT and BULK modes. The ContactItem serves as both the refreshable view and the ScrollView. The
 * PULL_FROM_START header is a ContactsWidgetEditLayout whose buttons call back here, and the
 * ContactItem's edit layout and pull events do too. Entering edit or bulk shows cancel buttons,
 * sets the mode and tells the EditModeListener true; resetToIdle undoes this and reports false.
 * The animating flag, held for 500 ms after a(boolean), keeps resetToIdle from running
 * mid-animation.
 */
package com.dravano.ui.contactswidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.b;
import com.handmark.pulltorefresh.library.a.d;
import com.handmark.pulltorefresh.library.e;
import com.handmark.pulltorefresh.library.h;
import com.dravano.config.ConfigurationManager;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.R;

/**
 * This class wraps the contacts widget container in a pull-to-refresh ScrollView;
 * pulling it reveals the edit layout.
 */
public final class ContactsWidgetScrollView extends PullToRefreshScrollView implements h<ScrollView>, EditActionListener, PullListener {

    // =========================
    // Initialization
    // =========================

    EditModeListener stateListener;
    private ContactItem container;
    private boolean bulkEnabled;

    public ContactsWidgetScrollView(Context context,
                                    ViewPressCallback viewPressCallback,
                                    OnTouchListener captionTouchListener,
                                    ContactsWidgetDataListener dataListener,
                                    EditModeListener modeListener, TextView selectionListIndicatorView, TextView selectionListView) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.contacts_widget_background));
        container = ContactItem.create(context, viewPressCallback, captionTouchListener, dataListener, selectionListIndicatorView, selectionListView);
        container.setEditLayoutListener(this);
        container.setPullListener(this);
        stateListener = modeListener;
        bulkEnabled = ConfigurationManager.getInstance().getBoolean("ContactsWidget.BulkFeatureEnabled", true);
        a(this);
        // The override of a(Context, AttributeSet) below is empty, so the inherited version runs
        // only here, after container, the listeners and the bulk flag are set for b() and c() to
        // use.
        super.a(context, null);
    }

    @Override
    protected final View b(Context context, AttributeSet attrs) {
        return container;
    }

    /**
     * h() groups the edit layouts, so onEditClicked can show every cancel button.
     */
    @Override
    protected final b createLayoutGroup() {
        return new ContactsWidgetEditLayoutGroup();
    }

    @Override
    protected final int A() {
        return container.getEditLayout().f();
    }

    @Override
    protected final void a(Context context, final AttributeSet attrs) {
    }

    @Override
    protected final ScrollView c(Context context, AttributeSet attrs) {
        return container;
    }

    @Override
    protected final d a(Context context, e mode, TypedArray attrs) {
        // pull to refresh overridden method
        d layout;
        // Only the start-edge header is replaced with the button bar wired to this view. Other
        // modes keep the library's own layout.
        if (mode == e.PULL_FROM_START) {
            ContactsWidgetEditLayout editLayout = new ContactsWidgetEditLayout(context);
            editLayout.setListener(this);
            layout = editLayout;
        } else {
            layout = super.a(context, mode, attrs);
        }
        return layout;
    }

    @Override
    public final void a(boolean doScroll) {
        super.a(doScroll);
        container.getEditLayout().setVisibility(View.VISIBLE);
        c_3.setVisibility(View.GONE);
        // Moves the content up by c_3.f(). For example, a top padding of 0 and f() of 120 gives
        // -120. adjustTopPadding(false) in resetToIdle adds the same amount back.
        adjustTopPadding(true);
        invalidate();
        animating = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        }, 500);
    }

    private void adjustTopPadding(boolean up) {
        // The same magnitude in both directions, so one call each way returns the padding to where
        // it was.
        int dy = up ? -c_3.f() : c_3.f();
        setPadding(0, getPaddingTop() + dy, 0, 0);

    }

    // =========================
    // State management
    // =========================

    public final ContactItem getController() {
        return container;
    }

    public final boolean isActive() {
        // Active while o() holds or the mode is EDIT or BULK.
        return o() || container.getMode() != ContactsWidgetMode.IDLE;
    }

    public final void resetToIdle() {
        // Skipped while the 500 ms animation flag is set, when nothing is active, or while the
        // ContactItem blocks selection.
        if (!animating && isActive() && !container.isSelectionBlocked()) {
            // Read before the mode becomes IDLE because it picks the undo step. Leaving EDIT
            // restores e.PULL_FROM_START, the counterpart of a(e.DISABLED) in onEditClicked.
            // Leaving other modes reverses the padding shift from a(boolean).
            final int previousMode = container.getMode();
            p();
            c_3.setVisibility(View.VISIBLE);
            container.getEditLayout().setVisibility(View.GONE);
            container.setMode(ContactsWidgetMode.IDLE);
            container.getEditLayout().k();
            if (previousMode == ContactsWidgetMode.EDIT) {
                a(e.PULL_FROM_START);
            } else {
                adjustTopPadding(false);
            }
            invalidate();
            if (stateListener != null) {
                stateListener.onEditModeChanged(false);
            }
        }
    }

    // =========================
    // Refresh callback
    // =========================

    @Override
    public final void a_(final PullToRefreshBase<ScrollView> soulRefScrollView) {
        a();
    }

    // =========================
    // EditLayout action listeners
    // =========================

    @Override
    public final void onEditClicked() {
        // The container's own edit layout joins the group once, so showCancelButtons reaches it
        // along with the rest.
        final ContactsWidgetEditLayoutGroup group = (ContactsWidgetEditLayoutGroup) h();
        final ContactsWidgetEditLayout editLayout = container.getEditLayout();
        if (!group.containsLayout(editLayout)) {
            group.a(editLayout);
        }
        group.showCancelButtons();
        editLayout.showCancelButton();
        container.setMode(ContactsWidgetMode.EDIT);
        if (stateListener != null) {
            stateListener.onEditModeChanged(true);
        }
        p();
        editLayout.setVisibility(View.GONE);
        c_3.setVisibility(View.VISIBLE);
        editLayout.k();
        // Pulling stays off while editing until resetToIdle restores PULL_FROM_START.
        a(e.DISABLED);
    }

    private void resetToDefault() {
        // With the mode already IDLE, the posted resetToIdle passes its isActive check only if o()
        // still holds. resetRunnable tells the listener false either way, so when resetToIdle does
        // run, the listener hears false twice.
        container.setMode(ContactsWidgetMode.IDLE);
        a(e.PULL_FROM_START);
        // the reset itself runs later through the message queue
        post(resetRunnable);
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public final void run() {
            resetToIdle();
            if (stateListener != null) {
                stateListener.onEditModeChanged(false);
            }
        }
    };

    @Override
    public final void onBulkEditClicked() {
        // Unlike edit, bulk leaves pulling enabled and does not call p(), so a later resetToIdle
        // takes the padding branch.
        if (bulkEnabled) {
            ((ContactsWidgetEditLayoutGroup) h()).showCancelButtons();
            container.getEditLayout().showCancelButton();
            container.setMode(ContactsWidgetMode.BULK);
            if (stateListener != null) {
                stateListener.onEditModeChanged(true);
            }
        }
    }

    @Override
    public final void onCancelClicked() {
        // The context must be a HomeScreen. Cancel is ignored while its cancelGuard reports
        // blocked.
        if (!((HomeScreen) getContext()).cancelGuard.isBlocked()) {
            resetToIdle();
        }
    }

    // =========================
    // Data change listeners
    // =========================

    @Override
    public final void onContentPulledBack() {
        // Pulling back leaves the selection only if the ContactItem allows it.
        if (container.canLeaveSelectMode()) {
            resetToDefault();
        }
    }

    @Override
    public final void onContentReleased() {
        container.canLeaveEditMode();
    }

    public final void reset() {
        resetToDefault();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // When o() holds in IDLE mode, a touch below the edit layout resets to idle; for example,
        // a layout 120 px high and a touch at y=300 resets. The event is never intercepted here,
        // so children still receive it.
        if (o() && container.getMode() == ContactsWidgetMode.IDLE) {
            if (ev.getY() > container.getEditLayout().getHeight()) {
                resetToIdle();
            }
        } else {
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    boolean animating;

    public final void setBottomVisibility(int visiblity) {
        // Ignored while o() holds, so the visibility set by a(boolean) and resetToIdle is not
        // overridden.
        if (!o()) {
            c_3.setVisibility(visiblity);
        }
    }
}
