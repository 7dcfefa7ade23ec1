package com.dravano.ui.widget.allmessages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dravano.animation.SpringTouchListener;
import com.priberio.mirage.R;

public final class AllMessagesMoreButton extends LinearLayout {

    boolean animating;
    private View leftDot;
    private View centerDot;
    private View rightDot;

    public AllMessagesMoreButton(Context context) {
        super(context);
        inflate(getContext(), R.layout.all_messages_widget_more_button, this);
        setOnTouchListener(new SpringTouchListener(1.2F));
        setGravity(Gravity.CENTER);
        setClipChildren(false);
        leftDot = findViewById(R.id.all_messages_more_button_left_dot);
        centerDot = findViewById(R.id.all_messages_more_button_center_dot);
        rightDot = findViewById(R.id.all_messages_more_button_right_dot);
    }

    public final void pulseDots() {
        // Guards against overlapping pulses. The flag is cleared on both end and cancel, so a
        // cancelled pulse does not block later pulses.
        if (!animating) {
            animating = true;
            ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(leftDot, "scaleX", 1.0F, 1.5F, 1.0F);
            ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(leftDot, "scaleY", 1.0F, 1.5F, 1.0F);
            ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(centerDot, "scaleX", 1.0F, 1.5F, 1.0F);
            ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(centerDot, "scaleY", 1.0F, 1.5F, 1.0F);
            ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(rightDot, "scaleX", 1.0F, 1.5F, 1.0F);
            ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(rightDot, "scaleY", 1.0F, 1.5F, 1.0F);
            // The dots start 0, 200 and 400 ms apart and each takes 600 ms to go 1 → 1.5 → 1, so
            // the wave ends after 1000 ms.
            scaleX2.setStartDelay(200L);
            scaleY2.setStartDelay(200L);
            scaleX3.setStartDelay(400L);
            scaleY3.setStartDelay(400L);
            AnimatorSet dotsPulse = new AnimatorSet();
            dotsPulse.playTogether(scaleX1, scaleY1, scaleX2, scaleY2, scaleX3, scaleY3);
            dotsPulse.setDuration(600L);
            dotsPulse.addListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(Animator animation) {
                }

                @Override
                public final void onAnimationRepeat(Animator animation) {
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    animating = false;
                }

                @Override
                public final void onAnimationCancel(Animator animation) {
                    animating = false;
                }
            });
            dotsPulse.start();
        }
    }
}
