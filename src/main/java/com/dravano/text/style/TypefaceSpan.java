/*
 * A span that draws and measures text with a given Typeface while keeping the bold and italic
 * style of the paint's current typeface.
 */
package com.dravano.text.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TypefaceSpan extends android.text.style.TypefaceSpan {

    private Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        super("sans-serif");
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, typeface);
    }

    /**
     * Styles the new typeface lacks are faked: an old style of BOLD_ITALIC with a result that has
     * only BOLD gives fakeStyle ITALIC, so only the skew is applied.
     */
    private static void applyStyle(Paint paint, Typeface tf) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        Typeface styled = Typeface.create(tf, oldStyle);
        int fakeStyle = oldStyle & ~styled.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(styled);
    }

}
