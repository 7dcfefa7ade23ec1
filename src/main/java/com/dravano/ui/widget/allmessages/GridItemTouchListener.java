package com.dravano.ui.widget.allmessages;

import android.view.MotionEvent;
import android.view.View;

import com.dravano.animation.SwipeTouchListener;

/**
 * Drags an item of the all-messages grid. The garbage widget shows while the item is held; an item
 * let go while it hangs on the widget is removed, any other springs back.
 */
final class GridItemTouchListener extends SwipeTouchListener {
    private final AllMessagesItemListener listener;
    private View itemView;

    GridItemTouchListener(AllMessagesItemListener listener, View.OnTouchListener externalTouchListener) {
        super(externalTouchListener);
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        itemView = view;
        AllMessagesGarbageWidget garbage = listener.getGarbageWidget();
        if (garbage != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                garbage.show();
            }
            garbage.onTouch(view, event);
        }
        return super.onTouch(view, event);
    }

    /**
     * While the item hangs on the garbage widget, the widget places it.
     */
    @Override
    protected void slideBy(float dx, float dy) {
        AllMessagesGarbageWidget garbage = listener.getGarbageWidget();
        if (garbage == null || !garbage.isTargetAttached()) {
            super.slideBy(dx, dy);
        }
    }

    @Override
    protected void onFingerUp() {
        AllMessagesGarbageWidget garbage = listener.getGarbageWidget();
        if (garbage != null && garbage.isTargetAttached()) {
            listener.removeItem(itemView);
        } else {
            super.onFingerUp();
        }
        if (garbage != null) {
            garbage.hide();
        }
    }
}
