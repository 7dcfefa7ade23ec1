/*
 * Turns a long press on a contact frame into a drag. A press records the position and schedules a
 * hold timeout. checkHold then starts the drag if the finger is still down inside the frame, and
 * only after that are events forwarded to SwipeTouchListener. The DragListener is told of each
 * press and of each move during a drag. On release it can supply bounds that replace
 * startX/startY, the position animateBack moves the frame to. swiping is the shared flag:
 * checkHold sets it, the end of that animation clears it, and while it is set, touches on other
 * frames are swallowed.
 */
package com.dravano.ui.contactswidget;

import android.animation.Animator;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.dravano.animation.SwipeTouchListener;
import com.dravano.application.GlobalContext;

/**
 * This class facilitates drag and drop behavior for the contact frames; on release
 * the dragged frame is moved to the drop-target bounds.
 */
public final class ContactsWidgetDragTouchListener extends SwipeTouchListener {

    // =========================
    // State
    // =========================

    private static final int DRAG_LIFT_DP = 24;

    private DragListener dragListener;

    private boolean released;
    private float dragOffset;
    private int downX, downY;

    public ContactsWidgetDragTouchListener(DragListener dropBounds) {
        this.dragListener = dropBounds;
    }

    /**
     * A dragged frame rides a little above the finger, so the finger does not hide it.
     */
    public final void init() {
        softenSpring();
        // The lift is negative so the frame rides above the finger: at density 2.0 it is -48 px,
        // and resistance adds it to every value the base class computes.
        dragOffset = -DRAG_LIFT_DP * GlobalContext.getInstance().getResources().getDisplayMetrics().density;
    }

    public final boolean isDragging() {
        return swiping;
    }

    // A press starts the hold timer; checkHold turns a long enough hold into a drag.
    private void prepareDrag() {
        // Clears the offsets left by the previous drag so a new hold starts from zero.
        deltaX = 0;
        deltaY = 0;
        scheduleHoldTimeout();
    }

    // The held frame swells, lifted for the drag.
    private void startSwipe() {
        springToPressed();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent rawMotionEvent) {
        boolean result = true;
        if (swiping && targetView != null && !targetView.equals(view)) {
            // if we are swiping another frame, don't handle this frame's touch events
            result = true;
        } else {
            // Each event, except those swallowed above, makes the touched view the target, so
            // checkHold and animateBack act on the frame last touched.
            setTargetView(view);
            switch (rawMotionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    captureScrollY();
                    released = false;
                    recordDownPosition(rawMotionEvent);
                    prepareDrag();
                    // Draws the pressed frame above its siblings so it is not hidden while dragged
                    // over them.
                    view.getParent().bringChildToFront(view);
                    if (dragListener != null) {
                        dragListener.onDragStart(targetView);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Marks the finger as up so a hold timeout firing after release does not start
                    // a drag.
                    released = true;
                    final ViewGroup vg = (ViewGroup) view;
                    // Hands touch interception back to the parents now that the gesture is over.
                    vg.requestDisallowInterceptTouchEvent(false);
                    // did swipe happen?
                    if (swiping && dragListener != null) {
                        // The drop bounds become the home position that animateBack returns to.
                        // With null bounds, the frame goes back to where it started.
                        final Rect bounds = dragListener.getDropBounds();
                        if (bounds != null) {
                            startX = bounds.left;
                            startY = bounds.top;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swiping) {
                        ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
                        if (dragListener != null) {
                            dragListener.onDragMove(targetView);
                        }
                    }
                    break;
            }
            // These are updated on every event, not only on press, so checkHold tests where the
            // finger is when the timeout fires.
            downX = (int) rawMotionEvent.getX();
            downY = (int) rawMotionEvent.getY();
            if (swiping) {
                result = super.onTouch(view, rawMotionEvent);
            }
        }
        return result;
    }

    @Override
    protected final void checkHold() {
        if (isInside(targetView, downX, downY) && !released) {
            swiping = true;
            targetView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startSwipe();
        }
    }

    @Override
    protected final void animateBack() {
        final OvershootInterpolator interpolator = new OvershootInterpolator();
        // Slides the frame to startX/startY over 500 ms with an overshoot. swiping stays set until
        // the frame lands, so other frames remain blocked until then.
        targetView.animate()
                .x(startX)
                .y(startY)
                .setDuration(500)
                .setInterpolator(interpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public final void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        swiping = false;
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    @Override
    protected final float resistance(float dx) {
        return super.resistance(dx) + dragOffset;
    }

    /**
     * Called by DragScrollHandler after each auto-scroll step, passing the current deltaX/deltaY
     * to slideBy.
     */
    public final void snapBack() {
        slideBy(deltaX, deltaY);
    }
}
