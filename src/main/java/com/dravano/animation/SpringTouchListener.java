/*
 * Scales a touched view with a Rebound spring and turns the touch into click or long-click
 * callbacks. onTouch moves the spring toward pressedScale on down and back to 1 on up or cancel,
 * and onSpringUpdate copies the spring's value to the view's scaleX and scaleY on every step. A
 * 500 ms handler message drives the long-click path, and forcePress posts a second message that
 * later releases the press. actionFired lets each gesture fire at most one of click or long click,
 * and disabled, which SpringTouchHandler clears directly, blocks touch handling during a forced
 * press.
 */
package com.dravano.animation;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class SpringTouchListener extends SimpleSpringListener implements OnTouchListener {

    protected SpringSystem springSystem;
    Spring spring;
    public View targetView;
    private float pressedScale;
    protected Handler handler;
    protected OnClickListener clickListener;
    private boolean pressed;
    protected boolean actionFired;
    protected OnLongClickListener longClickListener;
    /**
     * Tension 190 and friction 8; softenSpring edits this object in place and then reapplies it to
     * the spring.
     */
    protected SpringConfig springConfig = new SpringConfig(190, 8);
    /**
     * While true, onTouch ignores every event but still consumes it; set by forcePress, cleared by
     * the what-2 message or by setTargetView.
     */
    boolean disabled;

    public SpringTouchListener() {
        // A press shrinks the view to 85% of its size; no target exists until a touch or
        // setTargetView supplies one.
        this(0.85f);
    }

    public final void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public final void softenSpring() {
        // Raising friction from 8 to 12 damps the bounce, so the view overshoots less as it
        // settles.
        springConfig.friction = 12;
        spring.setSpringConfig(springConfig);
    }

    public final void setLongClickListener(OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public SpringTouchListener(float pressedScale) {
        this(null, pressedScale);
    }

    public SpringTouchListener(View target, float pressedScale) {
        this.pressedScale = pressedScale;
        this.targetView = target;
        springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        spring.setSpringConfig(springConfig);
        // The spring starts at 1, the unscaled size, so the first press moves from full size
        // toward pressedScale.
        spring.setCurrentValue(1);
        // Registering this object makes onSpringUpdate run on each spring step.
        spring.addListener(this);
        // createHandler is overridable and runs inside the constructor, before any subclass fields
        // are initialised.
        handler = createHandler();
    }

    /**
     * Moves the spring only; the hold timer and the click flags are left as they are.
     */
    public final void pressView(View target, boolean pressed) {
        setTargetView(target);
        if (pressed) {
            spring.setEndValue(this.pressedScale);
        } else {
            spring.setEndValue(1);
        }
    }

    public final void setTargetView(View target) {
        // Switching to a different view restores the old one to full size and drops its hold
        // timeout; equals(null) is false, so passing null also resets the old view.
        if (this.targetView != null && !this.targetView.equals(target)) {
            this.targetView.setScaleX(1);
            this.targetView.setScaleY(1);
            handler.removeMessages(1);
            // Once message 2 is removed nothing else would clear disabled, so it is cleared here
            // to keep touches working.
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
                disabled = false;
            }
        }
        this.targetView = target;
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // The spring's current value is the scale itself, applied to both axes; partway from 1
        // toward 0.85 it might read 0.93.
        float mappedValue = (float) spring.getCurrentValue();
        if (targetView != null) {
            targetView.setScaleX(mappedValue);
            targetView.setScaleY(mappedValue);
        }
    }

    protected final void springToPressed() {
        spring.setEndValue(pressedScale);
    }

    protected final void scheduleHoldTimeout() {
        // Removing first keeps at most one hold timeout queued, so a second down restarts the 500
        // ms count.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!disabled) {
            int action = event.getAction();
            // Retargeting on every event lets one listener serve several views.
            setTargetView(view);

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                actionFired = false;
                springToPressed();
                scheduleHoldTimeout();
                break;
            case MotionEvent.ACTION_UP:
                // Coordinates are view-local; releasing outside the bounds skips the click but
                // still springs back.
                if (isInside(view, (int) event.getX(), (int) event.getY())) {
                    performClick();
                }
            // Also reached by fall-through from ACTION_UP, so both end the press the same way;
            // MOVE and other actions change nothing.
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(1);
                spring.setEndValue(1);
                pressed = false;
                break;
            }
        }
        // Returning true consumes every event, even while disabled, so the view's own onTouchEvent
        // does not receive them.
        return true;
    }

    protected void performLongClick() {
        if (longClickListener != null && !actionFired) {
            actionFired = true;
            longClickListener.onLongClick(targetView);
            targetView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    protected void performClick() {
        if (clickListener != null && !actionFired) {
            actionFired = true;
            clickListener.onClick(targetView);
        }
    }

    public final void setPressed(boolean pressed) {
        spring.setEndValue(pressed ? pressedScale : 1);
    }

    protected static boolean isInside(View v, int x, int y) {
        // Edges count as inside: for a 100 by 50 view, (100, 50) is inside and (101, 0) is not.
        return x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight();
    }

    protected Handler createHandler() {
        return new SpringTouchHandler(this);
    }

    protected void onHoldTimeout() {
        // With a listener the view springs back before the long click fires. Without one
        // actionFired is still set, so a press held past 500 ms gives no click on release either.
        if (longClickListener != null && !actionFired) {
            spring.setEndValue(1);
            performLongClick();
        } else {
            actionFired = true;
        }
    }
    
    public final void forcePress() {
        // A second call during the 200 ms forced press is ignored.
        if (!disabled) {
            disabled = true;
            spring.setEndValue(pressedScale);
            // Touch stays disabled until this message springs the view back and clears disabled.
            handler.sendEmptyMessageDelayed(2, 200);
        }
    }

}
