/*
 * Provides a drop target for dragged conversation items: show() slides it up from below the
 * screen, and hideWithCallback() drops it back off the bottom, taking an attached item with it.
 * onTouch is set as a touch listener on the dragged item and nudges the widget to follow the
 * finger. It attaches the item when the finger comes close to the widget's on-screen center,
 * snapping the item onto it and enlarging the widget, and releases it when the finger moves far
 * enough away. captureOriginalPosition records the laid-out position on first use, and later
 * animations aim at those coordinates. The flags swallowing, animatingIn and targetAttached are
 * shared between touch handling and the animation listeners.
 */
package com.dravano.ui.widget.allmessages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.dravano.animation.ViewAnimations;
import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.R;
import com.priberio.mirage.Refreshable;

public class AllMessagesGarbageWidget extends RelativeLayout implements View.OnTouchListener {

    /**
     * Pixel thresholds are read from resources through GlobalContext when the class loads, so they
     * are fixed for the process.
     */
    public static final int maxGarbageSwallowDistance = GlobalContext.getInstance().getResources().getDimensionPixelSize(R.dimen.all_messages_max_garbage_swallow_distance);
    public static final int maxGarbageSwallowGraceDistance = GlobalContext.getInstance().getResources().getDimensionPixelSize(R.dimen.all_messages_max_garbage_swallow_grace_distance);

    private static final int maxYShiftDistance = GlobalContext.getInstance().getResources().getDimensionPixelSize(R.dimen.all_messages_garbage_widget_max_y_shift_distance);
    private static final int userPicCenterYOffset= GlobalContext.getInstance().getResources().getDimensionPixelSize(R.dimen.all_messages_garbage_widget_user_pic_center_y_offset);

    /**
     * -1 means the laid-out position has not been captured yet; captureOriginalPosition tests only
     * originalY for it.
     */
    private float originalX = -1;
    private float originalY = -1;

    private float dragOffsetY;
    private float dragOffsetX;

    /**
     * Translation of the attached item when its snap animation ended. onTouch adds the drag
     * offset's change since attaching, so with userPicOffsetX 200, savedOffsetX 10 and dragOffsetX
     * 25 the item sits at 215.
     */
    float userPicOffsetY;
    float userPicOffsetX;

    private float savedOffsetX;
    private float savedOffsetY;

    private float savedScaleX;
    private float savedScaleY;

    private boolean shown = false;


    /**
     * True while the snap-to-target animation runs; onTouch then consumes events without moving
     * anything.
     */
    boolean swallowing;
    /**
     * True during the slide-in, so onTouch leaves translationY alone instead of fighting the y
     * animation.
     */
    boolean animatingIn;
    private boolean targetAttached;
    private View draggedView;

    public AllMessagesGarbageWidget(Context context) {
        super(context);
        initView();
    }

    public AllMessagesGarbageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.all_messages_garbage_widget, this);
        // Hidden until show() is called.
        setVisibility(INVISIBLE);
    }

    public final Point getTargetCenter() {
        // x is screen center plus the horizontal drag offset; y is the captured top plus the
        // vertical offset plus half the height. It is only meaningful after
        // captureOriginalPosition has run.
        return new Point((int) (ScreenMetrics.screenWidth / 2 + dragOffsetX), (int) (originalY + dragOffsetY + getHeight() / 2));
    }

    public final void show() {
        // Repeated calls do nothing until hide runs.
        if (!shown) {
            shown = true;
            setVisibility(VISIBLE);
            clearAnimation();
            // On the first call this parks the widget at screenHeight, so the animation below
            // rises from off-screen.
            captureOriginalPosition();
            // Attaching enlarges the widget to 1.3, so the scale is reset for each appearance.
            setScaleX(1.0f);
            setScaleY(1.0f);


            animatingIn = true;
            // The resting y includes the last vertical drag offset, so the widget appears where
            // touch tracking would have put it.
            animate().y(originalY + dragOffsetY).setDuration(300).setInterpolator(new OvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(final Animator animation) {
                }

                @Override
                public final void onAnimationRepeat(final Animator animation) {
                }

                @Override
                public final void onAnimationEnd(final Animator animation) {
                    animatingIn = false;
                }

                @Override
                public final void onAnimationCancel(final Animator animation) {
                    animatingIn = false;
                }
            }).start();
        }
    }

    public final void hide() {
        hideWithCallback(null);
    }

    public final void hideWithCallback(final Refreshable callback) {
        if (shown) {
            shown = false;
            clearAnimation();
            captureOriginalPosition();

            // Animating X back to originalX removes the horizontal drag shift while Y moves below
            // the screen.
            final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(this, "X", originalX);
            final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(this, "Y", ScreenMetrics.screenHeight);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(xAnimator, yAnimator);
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new AnticipateInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(final Animator animation) {
                }

                @Override
                public final void onAnimationRepeat(final Animator animation) {
                }

                @Override
                public final void onAnimationEnd(final Animator animation) {
                    animatingIn = false;
                    // The callback runs only on a normal end, not when the animation is cancelled.
                    if (callback != null) {
                        callback.refresh();
                    }
                }

                @Override
                public final void onAnimationCancel(final Animator animation) {
                    animatingIn = false;
                }
            });
            animatorSet.start();
            // An attached item falls along the same path and timing as the widget.
            if (targetAttached && draggedView != null) {
                draggedView.animate().x(originalX).y(ScreenMetrics.screenHeight).setDuration(300).setInterpolator(new AnticipateInterpolator()).start();
            }
        }
    }

    // Remembers the laid-out position once and parks the widget below the screen.
    private void captureOriginalPosition() {
        if (originalY == -1) {
            originalY = getY();
            setY(ScreenMetrics.screenHeight);
            originalX = getX();
        }
    }

    public final boolean isTargetAttached() {
        return targetAttached;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        boolean consumed = false;
        // Each new gesture starts detached and free to update.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            targetAttached = false;
            swallowing = false;
        }

        if (swallowing) {
            consumed = true;
        } else {
            // The widget moves a tenth of the finger's offset from screen center: with width 1080
            // and rawX 900, dragOffsetX = -0.1 × (540 - 900) = 36.
            dragOffsetX = -.1f * (ScreenMetrics.screenWidth / 2 - event.getRawX());
            // The shift grows with finger depth: at rawY equal to screenHeight it is the full
            // maxYShiftDistance, and at half height it is half of that.
            dragOffsetY = maxYShiftDistance * Math.abs(event.getRawY() / ScreenMetrics.screenHeight);
            setTranslationX(dragOffsetX);
            if (targetAttached) {
                // This keeps an attached item moving by the same amount the widget has moved since
                // the attach.
                view.setTranslationX(userPicOffsetX + dragOffsetX - savedOffsetX);
            }
            // Vertical tracking and hit testing happen only while the widget is shown.
            if (shown) {

                if (!animatingIn) {
                    setTranslationY(dragOffsetY);
                    if (targetAttached) {
                        view.setTranslationY(userPicOffsetY + dragOffsetY - savedOffsetY);
                    }
                }


                final Point target = Analytics.getCenterOnScreen(this, true);

                final float xDiff = target.x - event.getRawX();
                final float yDiff = target.y - event.getRawY();

                final double distanceFromTarget = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));

                // The grace distance gives hysteresis between attaching and releasing.
                if (distanceFromTarget <= maxGarbageSwallowDistance - maxGarbageSwallowGraceDistance) {
                    // With a swallow distance of 100 and a grace of 20, attaching needs distance
                    // 80 or less and releasing needs 120 or more. Between those, neither branch
                    // runs.
                    if (!targetAttached) {
                        // The dragged view's tag must be a ConversationItemHolder, or this cast
                        // throws.
                        final ConversationItemHolder h = (ConversationItemHolder) view.getTag();
                        h.setReleased(false);

                        targetAttached = true;
                        draggedView = view;
                        savedScaleX = view.getScaleX();
                        savedScaleY = view.getScaleY();

                        // These are the baselines for the offset deltas applied to the attached
                        // item.
                        savedOffsetX = dragOffsetX;
                        savedOffsetY = dragOffsetY;

                        swallowing = true;
                        final Point targetCenter = getTargetCenter();
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        // The item is centered on the target center, then shifted down by
                        // userPicCenterYOffset.
                        view.animate().x(targetCenter.x - view.getWidth() / 2).y(targetCenter.y - view.getHeight() / 2 + userPicCenterYOffset).setDuration(300).setInterpolator(new OvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationStart(final Animator animation) {
                            }

                            @Override
                            public final void onAnimationRepeat(final Animator animation) {
                            }

                            @Override
                            public final void onAnimationEnd(final Animator animation) {
                                // This records the snapped position as the base for later follow
                                // updates.
                                userPicOffsetX = view.getTranslationX();
                                userPicOffsetY = view.getTranslationY();
                                swallowing = false;
                            }

                            @Override
                            public final void onAnimationCancel(final Animator animation) {
                                swallowing = false;
                            }
                        }).start();

                        // The enlarged widget marks the attached state, and release scales it back
                        // to 1.
                        ViewAnimations.scaleTo(this, 1.3f);

                    }

                    consumed = true;

                } else if (targetAttached && distanceFromTarget >= maxGarbageSwallowDistance + maxGarbageSwallowGraceDistance) {
                    if (targetAttached) {
                        final ConversationItemHolder h = (ConversationItemHolder) view.getTag();
                        h.setReleased(true);

                        // Clearing draggedView stops hideWithCallback from carrying the released
                        // item off-screen.
                        targetAttached = false;

                        draggedView = null;
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                        ViewAnimations.scaleTo(this, 1f);
                    }

                    consumed = true;
                }
            }
        }

        // The result is false when the widget is hidden, or when the finger is between the two
        // thresholds without a pending snap.
        return consumed;
    }

}
