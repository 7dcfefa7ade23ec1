/*
 * Draws a fixed 90-degree arc that turns round the view while spinning is set. Each onDraw paints
 * the arc at the current angle, moves the angle on and asks for another frame, so the spin lasts
 * only as long as the view keeps redrawing itself. stopSpinning clears the flag and resets the
 * angle, so the next draw paints nothing and asks for no further frame.
 */
package com.dravano.ui.contactswidget.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The contact cell's loading ring: an arc that turns round the userpic while spinning.
 */
public class ProgressWheelContactsWidget extends View {
    // degrees per frame and the arc's length
    private static final int STEP = 8;
    private static final int ARC = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private int angle;

    public ProgressWheelContactsWidget(Context context) {
        this(context, null);
    }

    public ProgressWheelContactsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public final void startSpinning() {
        if (!spinning) {
            spinning = true;
            setVisibility(VISIBLE);
            invalidate();
        }
    }

    public final void stopSpinning() {
        spinning = false;
        // The angle is reset so the next start begins again at the top.
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!spinning) {
            return;
        }
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle - 90, ARC, false, paint);
        // Eight degrees a frame makes one full turn every 45 frames, and the modulo keeps the
        // angle within 0..359.
        angle = (angle + STEP) % 360;
        // Schedules the next frame; this is the only thing that keeps the rotation going.
        postInvalidateOnAnimation();
    }
}
