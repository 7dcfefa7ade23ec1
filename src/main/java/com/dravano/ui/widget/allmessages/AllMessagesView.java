package com.dravano.ui.widget.allmessages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.dravano.ui.contactswidget.CounterMessagesView;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message2;

/**
 * The inbox: every unread conversation in a grid over the camera, with the garbage widget that
 * items are dragged onto to throw them away. It opens from the unread counter and closes back into
 * it.
 */
public class AllMessagesView extends RelativeLayout {
    private static final int DIM = Color.argb(0x99, 0, 0, 0);
    private static final long FADE_MS = 200;

    private final AllMessagesGridView grid;
    private final AllMessagesGarbageWidget garbageWidget;
    private boolean open;

    public AllMessagesView(Context context) {
        super(context);
        setBackgroundColor(DIM);
        setClipChildren(false);
        grid = new AllMessagesGridView(context, null);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        garbageWidget = new AllMessagesGarbageWidget(context);
        LayoutParams garbageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        garbageParams.addRule(ALIGN_PARENT_BOTTOM);
        garbageParams.addRule(CENTER_HORIZONTAL);
        addView(garbageWidget, garbageParams);
        grid.setGarbageWidget(garbageWidget);
        setVisibility(GONE);
    }

    public final boolean isOpen() {
        return open;
    }

    public final boolean isDisplayed() {
        return open && getVisibility() == VISIBLE;
    }

    /**
     * Shows the current conversations, growing out of the counter at anchor (screen pixels).
     */
    public final void open(CounterMessagesView counter, Point anchor) {
        open = true;
        counter.setOpen(true);
        grid.refresh(true);
        if (anchor != null) {
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            setPivotX(anchor.x - origin[0]);
            setPivotY(anchor.y - origin[1]);
        }
        setVisibility(VISIBLE);
        bringToFront();
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_MS);
        post(new GridRevealRunnable(grid));
    }

    /**
     * The items shrink away one after another; then the view hides and done runs.
     */
    public final void dismissInto(final CounterMessagesView counter, final Refreshable done) {
        grid.animateOutAll(new Refreshable() {
            @Override
            public void refresh() {
                dismiss();
                if (done != null) {
                    done.refresh();
                }
            }
        });
    }

    public final void dismiss() {
        open = false;
        animate().cancel();
        setVisibility(GONE);
    }

    /**
     * Screen rectangle of the conversation's userpic; null when it has no item.
     */
    public final Rect getItemBounds(Media item) {
        return grid.rectForContact(item);
    }

    public final void setItemVisibility(Media item, int visibility) {
        grid.setConversationVisibility(item, visibility);
    }

    /**
     * Files a newly arrived message into the open grid.
     */
    public final void setLatestMessage(Message2 message) {
        if (message != null) {
            grid.onNewMessage(message);
        }
    }
}
