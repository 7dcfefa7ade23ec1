/*
 * A vertical menu of three text options, built in code, that slides up over a background view.
 * showMenu stores the thread, shows the background and animates the menu up from below. A mute
 * option passes the stored thread to the listener, while cancel and the background both call
 * hideMenu, which clears the thread and hides both views. A mute tap does not close the menu by
 * itself; hideMenu has to be called for that.
 */
package com.dravano.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravano.config.ConfigurationManager;
import com.priberio.mirage.data.MessageThread;

/**
 * The options menu of a group row: mute for the short or the long period, or cancel. It slides up
 * over a background view that closes it when tapped.
 */
public class GroupOptionsMenuView extends LinearLayout implements View.OnClickListener {
    /**
     * Length of the slide-up in showMenu, in milliseconds.
     */
    private static final long ANIMATION_MS = 200;

    private final TextView muteShort;
    private final TextView muteLong;
    private final TextView cancel;
    private GroupOptionsListener listener;
    private View backgroundView;
    /**
     * The thread the menu was opened for; null while hidden, and onClick ignores mute taps while
     * it is null.
     */
    private MessageThread group;

    public GroupOptionsMenuView(Context context) {
        this(context, null);
    }

    public GroupOptionsMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ConfigurationManager config = ConfigurationManager.getInstance();
        // The hour count comes from configuration and falls back to 8 when the key is absent; a
        // configured 12 gives a label ending in "12 h".
        muteShort = addOption("\uD83D\uDD15 " + config.getInt("Group.MuteShortPeriodHours", 8) + " h");
        muteLong = addOption("\uD83D\uDD15 " + config.getInt("Group.MuteLongPeriodHours", 24) + " h");
        cancel = addOption(context.getString(android.R.string.cancel));
        // Starts hidden, so nothing shows until showMenu.
        setVisibility(GONE);
    }

    private TextView addOption(String text) {
        TextView option = new TextView(getContext());
        option.setText(text);
        option.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels; at density 2.0 each side gets 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        option.setPadding(padding, padding, padding, padding);
        // All three options share this view as their click listener, and onClick tells them apart
        // by identity.
        option.setOnClickListener(this);
        addView(option, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return option;
    }

    public final void setMenuListener(GroupOptionsListener menuListener) {
        listener = menuListener;
    }

    public final void setBackgroundView(View view) {
        backgroundView = view;
        // The background is hidden at once and its taps go to onClick, which treats them as
        // cancel.
        if (view != null) {
            view.setVisibility(GONE);
            view.setOnClickListener(this);
        }
    }

    public final void showMenu(MessageThread thread) {
        group = thread;
        if (backgroundView != null) {
            backgroundView.setVisibility(VISIBLE);
        }
        setVisibility(VISIBLE);
        // Starts the menu one full height below its resting place. Before the first layout the
        // height is 0, so the screen height is used instead; with a 300 px menu it starts 300 px
        // down and slides to 0.
        setTranslationY(getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels);
        animate().translationY(0f).setDuration(ANIMATION_MS);
    }

    public final void hideMenu() {
        group = null;
        // Stops a slide that is still running, so the hidden view is not left partly translated.
        animate().cancel();
        setVisibility(GONE);
        if (backgroundView != null) {
            backgroundView.setVisibility(GONE);
        }
    }

    public final boolean isMenuVisible() {
        // True from the start of showMenu, even while the slide is still running.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onClick(View view) {
        // Reads the field once, so all the checks below use the same value.
        MessageThread thread = group;
        if (view == muteShort && listener != null && thread != null) {
            listener.onMuteShortPeriod(thread);
        } else if (view == muteLong && listener != null && thread != null) {
            listener.onMuteLongPeriod(thread);
        } else if (view == cancel || view == backgroundView) {
            hideMenu();
        }
    }
}
