package com.dravano.ui.contactswidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravano.animation.SpringTouchListener;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.data.ContactRepository;

/**
 * The unread-messages counter in the first slot of the contacts widget. A tap opens the unread
 * messages, a long press the inbox. In edit and bulk modes it shows the mode's mark instead of the
 * count.
 */
public final class CounterMessagesView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    private static final float ACTIVE_SCALE = 1.1f;
    private static final long ANIMATION_MS = 150;

    private final TextView countText;
    private final GradientDrawable circle = new GradientDrawable();
    private CounterState state = CounterState.DEFAULT;
    private int count;
    private boolean open;
    private boolean modeActive;
    private boolean editMode;
    private boolean animated = true;
    private SpringTouchListener touchHandler;
    private ContactsWidgetDataListener dataListener;
    private HomeScreen homeScreen;

    public CounterMessagesView(Context context) {
        this(context, null);
    }

    public CounterMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        countText = new TextView(context);
        countText.setGravity(Gravity.CENTER);
        countText.setTextColor(Color.WHITE);
        addView(countText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        resetCount();
    }

    public final void setDataListener(ContactsWidgetDataListener listener) {
        dataListener = listener;
    }

    /**
     * The spring handler takes the counter's touches until a mode sets its own listener.
     */
    public final void setTouchHandler(SpringTouchListener handler) {
        touchHandler = handler;
        setOnTouchListener(handler);
    }

    public final void setHomeScreen(HomeScreen screen) {
        homeScreen = screen;
    }

    public final void setAnimated(boolean animate) {
        animated = animate;
    }

    /**
     * Open while the inbox is shown from the counter; an open counter ignores taps.
     */
    public final void setOpen(boolean isOpen) {
        open = isOpen;
        refresh();
    }

    /**
     * Shows the number of unread messages the repository holds.
     */
    public final void resetCount() {
        count = ContactRepository.getInstance().getMessages().size();
        refresh();
    }

    public final void setState(CounterState counterState) {
        state = counterState;
        refresh();
    }

    public final void setModeActive(boolean active) {
        modeActive = active;
        refresh();
    }

    public final void setEditMode(boolean edit) {
        editMode = edit;
        refresh();
    }

    /**
     * The raised look of a counter that takes part in a mode.
     */
    public final void activate(boolean animate) {
        scaleTo(ACTIVE_SCALE, animate);
    }

    public final void deactivate() {
        scaleTo(1f, animated);
    }

    /**
     * Opens the unread messages, through the data listener or else the home screen.
     */
    public final void showMessages() {
        ContactsWidgetDataListener target = dataListener != null ? dataListener : homeScreen;
        if (target != null) {
            target.onContactChanged(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (!open && state == CounterState.DEFAULT && count > 0) {
            showMessages();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (dataListener == null || state != CounterState.DEFAULT) {
            return false;
        }
        dataListener.onReset();
        return true;
    }

    private void scaleTo(float scale, boolean animate) {
        if (animate && animated) {
            animate().scaleX(scale).scaleY(scale).setDuration(ANIMATION_MS);
        } else {
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    private void refresh() {
        String text;
        int color;
        switch (state) {
            case EDIT:
                text = "\u270E";
                color = Color.DKGRAY;
                break;
            case SELECTED:
                text = "\u2713";
                color = Color.rgb(0x2E, 0x9C, 0xDB);
                break;
            case EMPTY:
                text = "";
                color = Color.GRAY;
                break;
            default:
                text = count > 0 ? String.valueOf(count) : "";
                color = count > 0 || open ? Color.rgb(0xE5, 0x39, 0x35) : Color.GRAY;
                break;
        }
        if (editMode && !modeActive) {
            text = "";
        }
        countText.setText(text);
        circle.setColor(color);
        setAlpha(modeActive || state == CounterState.DEFAULT || state == CounterState.INBOX ? 1f : 0.6f);
    }
}
