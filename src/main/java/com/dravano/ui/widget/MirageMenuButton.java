/*
 * Draws either three horizontal bars or a cross, chosen by the open flag. open and close change
 * the flag only when it differs, rotate the view by 90 degrees or back over 200 ms, and invalidate
 * so onDraw redraws the new shape. A repeated call in the same state does nothing.
 */
package com.dravano.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The menu button: three bars that turn into a cross while the menu is open.
 */
public class MirageMenuButton extends View {
    private static final long ANIMATION_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean open;

    public MirageMenuButton(Context context) {
        this(context, null);
    }

    public MirageMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width of 3 dp, so the bars keep the same look at any screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public final void open() {
        if (!open) {
            open = true;
            animate().rotation(90f).setDuration(ANIMATION_MS);
            invalidate();
        }
    }

    public final void close() {
        if (open) {
            open = false;
            animate().rotation(0f).setDuration(ANIMATION_MS);
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at 40 percent opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Lines span the middle half of the width; a 100 px wide view draws from 25 to 75.
        float left = w * 0.25f;
        float right = w * 0.75f;
        if (open) {
            // The two diagonals join opposite corners of the centred half-size box.
            canvas.drawLine(left, h * 0.25f, right, h * 0.75f, paint);
            canvas.drawLine(left, h * 0.75f, right, h * 0.25f, paint);
        } else {
            for (int i = 1; i <= 3; i++) {
                // Bars lie at one, two and three quarters of the height; a view 80 px high gets
                // 20, 40 and 60.
                float y = h * i / 4f;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
    }
}
