/*
 * Public static helpers that build property animations on views and start them at once, except
 * createPulseAnimator, which returns its set for the caller to start. Most combine several
 * ObjectAnimators in an AnimatorSet, ordered with playTogether, playSequentially or
 * play/with/after, and run a DoneCallback or Refreshable when the set ends. Positions come from
 * the views' current widths and ScreenMetrics.screenWidth, so the views need to be laid out first;
 * an unmeasured view has width 0. The scale bounces share createScaleAnimator, whose interpolator
 * tension comes from AnimationStrength.
 */
package com.dravano.animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.dravano.application.GlobalContext;
import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.Refreshable;
import com.nhaarman.listviewanimations.a.a.h;

import java.util.ArrayList;
import java.util.List;

public final class ViewAnimations {

    public static void slidePair(final h pair, boolean slideLeft) {
        slideViewPair(pair, slideLeft);
    }

    public static void slideViewPair(final h pair, boolean slideLeft) {

        // Starting from the current X lets a slide that is reversed midway continue from wherever
        // the views are.
        int fromA = (int) pair.a().getX();
        int toA = slideLeft ? -pair.b().getWidth() : 0;
        int fromB = (int) pair.b().getX();
        // Example: with pair.a() 300 px wide and pair.b() 100 px, sliding left sends a() to -100
        // and b() to 200; sliding back sends a() to 0 and b() to 300, so b() sits flush against
        // a()'s right edge in both states.
        int toB = slideLeft ? pair.a().getWidth() - pair.b().getWidth() : pair.a().getWidth();
        // Animations
        ObjectAnimator animationA = ObjectAnimator.ofFloat(pair.b(), "X",
                new float[] { fromB, toB });
        ObjectAnimator animationB = ObjectAnimator.ofFloat(pair.a(), "X",
                new float[] { fromA, toA });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animationA, animationB);
        animatorSet.setDuration(500);
        // Overshoot tension 2 makes both views pass their targets slightly and settle back within
        // the 500 ms.
        animatorSet.setInterpolator(new OvershootInterpolator(2));

        animatorSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                pair.q = true;
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                pair.q = false;

            }

            // q is cleared on cancel as well as on end, so an interrupted slide does not leave it
            // true.
            @Override
            public void onAnimationCancel(Animator arg0) {
                pair.q = false;

            }
        });

        animatorSet.start();
    }

    public static void showBanner(final TextView banner, int color, boolean slideOut,
            final Refreshable refereshable) {
        int width = ScreenMetrics.screenWidth;
        int textWidth = banner.getWidth();
        // color is a resource id, resolved here to an actual colour value.
        banner.setTextColor(GlobalContext.getInstance().getResources().getColor(color));

        // Parks the banner off-screen: left of the screen when it will slide out to the right,
        // past the right edge otherwise.
        banner.setX(slideOut ? -textWidth : width + textWidth);

        float startAt;
        float stayAt;
        float endAt;

        // Example: screen 1080, banner 400. Sliding out, it enters to 340, drifts to 540 and
        // leaves to 1480; otherwise it starts at 1480, enters to 540, drifts to 340 and leaves to
        // 0. Divisions are integer, so odd widths round down.
        if (slideOut) {
            startAt = width / 2 - textWidth / 2;
            stayAt = startAt + textWidth / 2;
            endAt = width + textWidth;

        } else {
            startAt = width / 2;
            stayAt = width / 2 - textWidth / 2;
            endAt = 0;
        }
        // Animations
        ObjectAnimator animationIn = ObjectAnimator.ofFloat(banner, "X", new float[] { startAt });
        ObjectAnimator animationStay = ObjectAnimator.ofFloat(banner, "X",
                new float[] { stayAt });
        ObjectAnimator animationOut = ObjectAnimator.ofFloat(banner, "X", new float[] { endAt });

        animationIn.setDuration(250);
        animationStay.setDuration(800);
        animationOut.setDuration(130);

        animationIn.setInterpolator(new DecelerateInterpolator());
        animationStay.setInterpolator(new DecelerateInterpolator());
        animationOut.setInterpolator(new AccelerateInterpolator());

        banner.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        // Phases run back to back: 250 ms in, 800 ms slow drift, 130 ms accelerating exit.
        animatorSet.playSequentially(animationIn, animationStay, animationOut);

        animatorSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
                // Do nothing
            }

            // Android also calls this after a cancel, so the banner is hidden and refresh runs
            // either way.
            @Override
            public void onAnimationEnd(Animator arg0) {
                banner.setVisibility(View.INVISIBLE);
                if (refereshable != null) {
                    refereshable.refresh();
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                // Do nothing
            }
        });

        animatorSet.start();
    }

    public static void playTextPairAnimation(final TextView view1, final TextView view2,
            final Refreshable callback) {
        view1.setVisibility(View.VISIBLE);
        view2.setVisibility(View.VISIBLE);
        int screenWidth = ScreenMetrics.screenWidth;
        // Measurements
        int textWidth1 = view1.getWidth();
        int textWidth2 = view2.getWidth();

        // view1 starts fully off the left edge and view2 just past the right edge, so the two
        // enter from opposite sides.
        view1.setX(-textWidth1);
        view2.setX(screenWidth);

        // Example: screen 1080, widths 200 and 300: view1 enters to 410 and drifts to 500, view2
        // enters to 420 and drifts to 330, so they cross near the centre before view1 exits right
        // and view2 exits left.
        float startX1 = screenWidth / 2 - textWidth1 / 2 - 30;
        float stayX1 = screenWidth / 2 - textWidth1 / 2 + 60;
        float startX2 = screenWidth / 2 - textWidth2 / 2 + 30;
        float stayX2 = screenWidth / 2 - textWidth2 / 2 - 60;
        // Animations
        ObjectAnimator animationIn1 = ObjectAnimator.ofFloat(view1, "X", new float[] { -textWidth1,
                startX1 });
        ObjectAnimator animationIn2 = ObjectAnimator.ofFloat(view2, "X", new float[] { screenWidth,
                startX2 });

        ObjectAnimator animationStay1 = ObjectAnimator.ofFloat(view1, "X", new float[] { startX1,
                stayX1 });
        ObjectAnimator animationStay2 = ObjectAnimator.ofFloat(view2, "X", new float[] { startX2,
                stayX2 });

        ObjectAnimator animationOut1 = ObjectAnimator.ofFloat(view1, "X", new float[] { stayX1,
                screenWidth });
        ObjectAnimator animationOut2 = ObjectAnimator.ofFloat(view2, "X", new float[] { stayX2,
                -textWidth2 });

        animationIn1.setDuration(350);
        animationIn2.setDuration(350);

        animationStay1.setDuration(1300);
        animationStay2.setDuration(1300);

        animationOut1.setDuration(200);
        animationOut2.setDuration(200);

        animationIn1.setInterpolator(new DecelerateInterpolator());
        animationIn2.setInterpolator(new DecelerateInterpolator());

        animationStay1.setInterpolator(new DecelerateInterpolator());
        animationStay2.setInterpolator(new DecelerateInterpolator());

        animationOut1.setInterpolator(new AccelerateInterpolator());
        animationOut2.setInterpolator(new AccelerateInterpolator());

        // Both entries run together for 350 ms, both drifts follow for 1300 ms, then both exits
        // for 200 ms, about 1850 ms in all.
        final AnimatorSet set = new AnimatorSet();
        set.play(animationIn1).with(animationIn2);
        set.play(animationStay1).after(animationIn2);
        set.play(animationStay1).with(animationStay2);
        set.play(animationOut1).after(animationStay2);
        set.play(animationOut1).with(animationOut2);
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Also reached after a cancel, so both views are hidden and the callback runs even
                // when interrupted.
                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                if (callback != null)
                    callback.refresh();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        set.start();
    }

    /**
     * Bounces a view into place without a callback
     */
    public static void bounceScale(View view, AnimationStrength strength) {
        // Grows the view from scale 0 to full size, since shrink is false.
        bounceScaleWithCallback(view, null, strength, false);

    }

    public static void bounceScaleWithCallback(final View view, final DoneCallback callback,
            AnimationStrength strength, boolean shrink) {

        ObjectAnimator animator = createScaleAnimator(view, strength, shrink);
        // Android also calls onAnimationEnd after a cancel, so the callback runs in that case too.
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null)
                    callback.onComplete();
            }
        });
        animator.start();
    }

    public static AnimatorSet createPulseAnimator(View view) {

        // Scale the view to initial size
        view.setScaleX(1);
        view.setScaleY(1);

        ObjectAnimator animationUpY = ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0f,
                1.2f });
        ObjectAnimator animationUpX = ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0f,
                1.2f });
        ObjectAnimator animationDownY = ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.2f,
                0.0f });
        ObjectAnimator animationDownX = ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.2f,
                0.0f });

        AnimatorSet animatorSet = new AnimatorSet();
        // The view grows from 1 to 1.2, then collapses from 1.2 to 0, ending at scale 0.
        animatorSet.play(animationUpX).with(animationUpY);
        animatorSet.play(animationDownY).after(animationUpY);
        animatorSet.play(animationDownY).with(animationDownX);

        // The set's duration applies to each child, so each half takes 200 ms and the pulse 400
        // ms.
        animatorSet.setDuration(200);

        final Refreshable callback = null;

        animatorSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (callback != null)
                    callback.refresh();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

        return animatorSet;
    }

    private static ObjectAnimator createScaleAnimator(View view, AnimationStrength strength,
            boolean shrink) {
        // Scale the view to initial size
        view.setScaleX(shrink ? 1 : 0);
        view.setScaleY(shrink ? 1 : 0);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, shrink ? 1f
                : 0f, shrink ? 0f : 1f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, shrink ? 1f
                : 0f, shrink ? 0f : 1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY);
        // Shrinking uses an anticipating curve that grows slightly before collapsing; growing
        // overshoots past 1 and settles back. A higher tension, 1 to 5, exaggerates either effect.
        animator.setInterpolator(shrink ? new AnticipateInterpolator(strength.tension)
                : new OvershootInterpolator(strength.tension));
        return animator;
    }

    public static void bounceScaleStaggered(List<View> views, final DoneCallback callback,
            AnimationStrength strength, boolean shrink) {

        List<Animator> animatorList = new ArrayList<Animator>();
        AnimatorSet animatorSet = new AnimatorSet();

        int size = views.size();
        for (int i = 0; i < size; i++) {
            ObjectAnimator animator = createScaleAnimator(views.get(i), strength, shrink);
            // Example: 10 views start 0, 40, up to 360 ms apart; the set's 500 ms replaces each
            // child's duration but not its delay, so the callback comes about 860 ms after start.
            animator.setStartDelay(i * 40);
            animatorList.add(animator);
        }
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null)
                    callback.onComplete();
            }
        });
        animatorSet.start();
    }

    public static void scaleTo(View view, float scale) {

        // Only an end value, so the scale animates from whatever it is now; tension 5 gives a
        // clear overshoot.
        PropertyValuesHolder scaleYProperty = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale);
        PropertyValuesHolder scaleXProperty = PropertyValuesHolder.ofFloat(View.SCALE_X, scale);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleXProperty,
                scaleYProperty);
        animator.setInterpolator(new OvershootInterpolator(AnimationStrength.High.tension));
        animator.setDuration(300);
        animator.start();

    }

    public static void flipViews(View front, View back, boolean backToFront) {

        // Both faces must be visible because the swap is done with alpha, not visibility.
        front.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();

        front.setAlpha(backToFront ? 0f : 1f);
        // One face starts opaque and the other transparent, matching the direction of the flip.
        back.setAlpha(backToFront ? 1f : 0f);

        ObjectAnimator animationBack = ObjectAnimator.ofFloat(back, "alpha", new float[] { backToFront ? 0f
                : 1f });
        // The 1 ms alpha swap waits 200 ms, half the 400 ms rotation, when both views are edge-on
        // at 90 degrees, so the change of face is not seen.
        animationBack.setStartDelay(200);
        animationBack.setDuration(1);
        ObjectAnimator animationRotateBack = ObjectAnimator.ofFloat(back, "rotationY",
                new float[] { backToFront ? 0 : -180, backToFront ? -180 : 0 });
        animationRotateBack.setDuration(400);

        ObjectAnimator animationFront = ObjectAnimator.ofFloat(front, "alpha", new float[] { backToFront ? 1f
                : 0f });
        animationFront.setStartDelay(200);
        animationFront.setDuration(1);
        ObjectAnimator animationRotateFront = ObjectAnimator.ofFloat(front, "rotationY",
                new float[] { backToFront ? 180 : 0, backToFront ? 0 : 180 });
        animationRotateFront.setDuration(400);

        set.playTogether(animationFront, animationBack, animationRotateFront, animationRotateBack);
        set.start();

    }

}
