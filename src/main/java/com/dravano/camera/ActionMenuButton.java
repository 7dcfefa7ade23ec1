/*
 * Draws a focusable TextView with an anti-aliased rounded rectangle behind its first line of text.
 * The box is recomputed from the text layout on every draw, so it follows the text.
 */
package com.dravano.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A focusable text view that draws a rounded rectangle behind its first line of text.
 */
public class ActionMenuButton extends TextView {

    private final RectF textBounds = new RectF();
    private Paint paint;

    public ActionMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ActionMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        setFocusable(true);
        setPadding(5, 0, 5, 1); // Leaves room for the rounded background
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawableStateChanged() {
        // Invalidating on a state change, such as focus or press, makes draw run again and repaint
        // the box.
        invalidate();
        super.drawableStateChanged();
    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout = getLayout();

        final RectF textBounds = this.textBounds;

        int horizontalPadding = getCompoundPaddingLeft();
        int topPadding = getExtendedPaddingTop();
        int maxRight = getScrollX() + getRight() - getLeft();

        // The box is the first line's extent widened by 5 px on each side and 1 px above and
        // below, with the right edge capped at maxRight. For example, padding 5, lineLeft 0 and
        // lineRight 100 give left 0 and right min(110, maxRight).
        textBounds.set(horizontalPadding + layout.getLineLeft(0) - 5,
                       layout.getLineTop(0) + topPadding - 1,
                       Math.min(horizontalPadding + layout.getLineRight(0) + 5, maxRight),
                       layout.getLineBottom(0) + topPadding + 1);
        canvas.drawRoundRect(textBounds, 8, 8, paint);
        // The box is drawn before super.draw so the text paints on top of it.
        super.draw(canvas);
    }
}
