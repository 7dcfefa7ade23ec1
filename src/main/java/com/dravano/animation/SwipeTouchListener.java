/*
 * Adds finger dragging on top of SpringTouchListener's press spring: once the pointer has moved
 * movementThreshold pixels from where it went down, the target view's translation follows the
 * finger, and on release it animates back. onTouch forwards each event to an optional external
 * listener, lets the superclass handle press scaling and clicks, then records the down position,
 * tracks the move or starts the return. swiping, set on the first move past the threshold and
 * cleared when the return animation ends, suppresses clicks and long clicks. An attached
 * ScrollView's scroll drift is added to the view's Y so its position stays absolute.
 */
package com.dravano.animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;

public class SwipeTouchListener extends SpringTouchListener {

    /**
     * Read once, in pixels, when the class is first loaded, and shared by all instances.
     */
    private static final int movementThreshold = GlobalContext
            .getInstance()
            .getResources()
            .getDimensionPixelSize(
                    R.dimen.all_messages_slide_on_touch_movement_threshold);
    /**
     * True from the first MOVE past the threshold until animateBack finishes, not just until the
     * finger lifts.
     */
    public boolean swiping;
    private View.OnTouchListener externalTouchListener;
    private ScrollView scrollView;
    /**
     * Baseline stored by captureScrollY; translateTo adds how far the ScrollView has scrolled
     * since then.
     */
    private float scrollYAtDown;
    /**
     * Translation the view had when the finger went down; each drag position is an offset from it.
     */
    protected float startX;
    protected float startY;
    /**
     * Raw screen coordinates, so the view moving under the finger does not shift the reference
     * point.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Finger travel since the down point, or since the swipe began; animateBack reuses it to undo
     * the slide.
     */
    protected float deltaX;
    protected float deltaY;
    private boolean verticalLocked;
    /**
     * True only while translateTo's 100 ms animated move runs; isActive reports it.
     */
    boolean animatingBack;

    public SwipeTouchListener() {
        this(null);
    }

    public SwipeTouchListener(View.OnTouchListener externalTouchListener) {
        // 1.2 makes a press grow the view rather than shrink it; the target comes from the first
        // touch.
        super(null, 1.2f);
        this.externalTouchListener = externalTouchListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (externalTouchListener != null) {
            // Its return value is ignored; the view sees only this listener's result.
            externalTouchListener.onTouch(v, event);
        }

        // Runs first, so click handling on ACTION_UP sees swiping as the gesture left it.
        boolean result = super.onTouch(v, event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Must come after super.onTouch, which sets the targetView that recordDownPosition
            // reads.
            recordDownPosition(event);
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            onFingerUp();
            break;

        case MotionEvent.ACTION_MOVE:
            if (!swiping) {
                // Uses the distance of the previous MOVE from the down point, in any direction;
                // dx 30 and dy 40 gives 50. The origin is reset when a swipe starts so the view
                // does not jump.
                if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) >= movementThreshold) {
                    swiping = true;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                }
            }
            // On the MOVE that starts a swipe these come out 0 because the origin was just moved
            // here; before that they only feed the threshold test, since slideBy does nothing
            // until swiping is true.
            deltaX = event.getRawX() - downRawX;
            deltaY = event.getRawY() - downRawY;
            slideBy(deltaX, deltaY);
            break;
        }
        return result;
    }

    protected final void captureScrollY() {
        // Saves the ScrollView's current offset as translateTo's baseline; with no ScrollView set
        // it does nothing.
        if (scrollView != null) {
        scrollYAtDown = scrollView.getScrollY();
        }
    }

    protected final void recordDownPosition(MotionEvent event) {
        swiping = false;
        this.startX = targetView.getTranslationX();
        this.startY = targetView.getTranslationY();
        this.downRawX = event.getRawX();
        this.downRawY = event.getRawY();
        // Zeroing the deltas makes the first MOVE's threshold test start from 0 instead of the
        // previous gesture's travel.
        this.deltaX = 0;
        this.deltaY = 0;
    }

    protected void onFingerUp() {
        // A release without a swipe needs nothing here; the superclass has already sprung the
        // scale back.
        if (swiping) {
            animateBack();

        }
    }

    /**
     * Undoes the last deltas relative to the current position (a vertically locked Y goes back to
     * startY); swiping stays true until this animation ends.
     */
    protected void animateBack() {
        // ViewPropertyAnimator starts itself on the next frame, so no start() call is needed;
        // after an 80 px drag to the right, xBy(-80) brings the view back.
        targetView
                .animate()
                .xBy(-deltaX)
                .yBy(verticalLocked ? startY - targetView.getTranslationY() : -deltaY)
                .setDuration(500).setInterpolator(new OvershootInterpolator())
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        swiping = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });

    }

    /**
     * A press held past the hold timeout; subclasses that start a drag on a hold override this.
     */
    protected void checkHold() {
    }

    @Override
    protected void onHoldTimeout() {
        // The superclass runs first, so any long click fires or is skipped before the subclass
        // hook.
        super.onHoldTimeout();
        checkHold();
    }

    protected void slideBy(float dx, float dy) {
        translateTo(dx, dy, false);
    }

    protected final void translateTo(float dx, float dy, boolean animate) {
        // Does nothing until a swipe has started, so moves under the threshold leave the view in
        // place.
        if (swiping) {
            // Example: startY 10, dy 40 and a ScrollView scrolled from 100 to 130 give newY 10 +
            // 40 + 30 = 80.
            float newX = startX + dx;
            float newY = startY + resistance(dy);
            
            // correct any scrolling of underlieing scroll view, so target view position is absolute
            if (scrollView != null) {
                newY += (scrollView.getScrollY() - scrollYAtDown);
            }
            
            // The animated path applies newX and newY directly, including a negative Y, whatever
            // verticalLocked says.
            if (animate) {
                animatingBack = true;
                targetView.animate().translationX(newX).translationY(newY)
                        .setDuration(100)
                        .setInterpolator(new OvershootInterpolator())
                        .setListener(new AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator arg0) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                                animatingBack = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator arg0) {
                                animatingBack = false;
                            }
                        }).start();
            } else {
                targetView.setTranslationX(newX);
                // Lock view in vertical axis if needed
                if (!verticalLocked)
                    targetView.setTranslationY(newY);
                else if (newY > 0) {
                    targetView.setTranslationY(newY);
                }
            }
        }
    }
    
    public final void lockVertical() {
        // Affects the direct drag path and makes animateBack return Y to startY.
        verticalLocked = true;
    }

    /**
     * Identity hook; a subclass can override it to damp vertical travel before it is added to
     * startY.
     */
    protected float resistance(float dy) {
        return dy;
    }

    @Override
    protected final void performClick() {
        // A swipe, including its return animation, never produces a click.
        if (!swiping) {
            super.performClick();
        }
    }

    @Override
    protected final void performLongClick() {
        if (!swiping) {
            super.performLongClick();
        }
    }

    public final boolean isActive() {
        // Also true through the return animation and any 100 ms animated move.
        return swiping || animatingBack;
    }

    public final void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
