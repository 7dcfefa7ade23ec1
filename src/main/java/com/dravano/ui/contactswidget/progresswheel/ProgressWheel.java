/*
 * Draws a white arc that grows clockwise from the top as progress runs from 0 to 1.
 * setProgressRange stops any run, clamps the start position into the range and sets progress to
 * position divided by duration. startSpinning then animates progress linearly to 1 over the part
 * of the duration that is left, redrawing on each frame, and calls onProgressComplete when the run
 * ends without being cancelled. A non-null animator field is what marks the wheel as running;
 * stopSpinning clears it, and the progress reached is kept for the next start.
 */
package com.dravano.ui.contactswidget.progresswheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The consumption screen's timer ring: it fills from the start position to the end of the range
 * while spinning, and tells the listener when it is full.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private long position;
    private long duration;
    private ProgressWheelListener listener;
    private ValueAnimator animator;
    private float progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Position and duration in ms; a null listener is told nothing.
     */
    public final void setProgressRange(long position, long duration, ProgressWheelListener listener) {
        stopSpinning();
        // Keeps the start inside 0..duration: a position of 5000 with a duration of 3000 becomes
        // 3000, and -20 becomes 0.
        this.position = Math.max(0, Math.min(position, duration));
        this.duration = duration;
        this.listener = listener;
        // For example, 1500 of 6000 gives 0.25. A zero or negative duration gives 0 instead of
        // dividing by it.
        progress = duration > 0 ? (float) this.position / duration : 0f;
        invalidate();
    }

    /**
     * Runs the rest of the range in real time; a stopped wheel resumes where it stopped.
     */
    public final void startSpinning() {
        // A second start while one run is going is ignored, so only one animator drives progress.
        if (animator != null) {
            return;
        }
        setVisibility(VISIBLE);
        // For example, progress 0.25 of 6000 ms leaves 4500 ms. The max below keeps a negative
        // duration from reaching setDuration.
        long remaining = (long) ((1f - progress) * duration);
        animator = ValueAnimator.ofFloat(progress, 1f);
        animator.setDuration(Math.max(0, remaining));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel also fires onAnimationEnd, so this flag keeps a stopped run
            // from reporting completion.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Cleared before the listener runs, so a startSpinning call made from
                    // onProgressComplete is not ignored.
                    animator = null;
                    if (listener != null) {
                        listener.onProgressComplete();
                    }
                }
            }
        });
        animator.start();
    }

    public final void stopSpinning() {
        if (animator != null) {
            ValueAnimator running = animator;
            // On a cancel, onAnimationEnd leaves the field alone, so it is cleared here.
            animator = null;
            running.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so that it no longer invalidates a view that has left the window.
        stopSpinning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the ring from being clipped at the view's edges; a 3
        // dp stroke at density 2 is 6 px, so the inset is 3 px.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is the top of the ring. A progress of 0.25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360 * progress, false, paint);
    }
}
