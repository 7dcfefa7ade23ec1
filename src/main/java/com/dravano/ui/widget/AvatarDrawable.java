/*
 * Paints a circle in one colour with one initial, or a circle split down the middle with the
 * owner's initial on the left and the latest member's on the right. bind works out the letters and
 * colours from titles, and draw lays them out from the bounds. setAlpha and setColorFilter act on
 * the paints used by draw.
 */
package com.dravano.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.Group;

/**
 * A group's userpic: a circle split between the owner and the member heard from last, each shown
 * by the initial of their name. One person, or none, fills the whole circle.
 */
public class AvatarDrawable extends Drawable {
    /**
     * The palette: colours are picked from it by a title's hash, and a clashing second colour
     * moves to the next entry.
     */
    private static final int[] COLORS = {Color.rgb(0x2E, 0x9C, 0xDB), Color.rgb(0x8D, 0x6E, 0x63), Color.rgb(0x42, 0x42, 0x42)};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String first = "";
    private String second;
    private int firstColor = COLORS[0];
    private int secondColor = COLORS[1];

    public AvatarDrawable(Context context) {
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public final void bind(Group group, Contact2 owner, Contact2 latest) {
        String groupName = group == null ? null : group.getTitle();
        first = initial(owner != null ? owner.getTitle() : groupName);
        firstColor = colorFor(owner != null ? owner.getTitle() : groupName);
        // Compares objects by reference: when the latest member is the owner object itself, or is
        // absent, there is no second half.
        second = latest != null && latest != owner ? initial(latest.getTitle()) : null;
        secondColor = colorFor(latest == null ? null : latest.getTitle());
        // When both halves hash to the same colour, the second moves one step along the palette;
        // for example, index 2 wraps to 0.
        if (second != null && secondColor == firstColor) {
            secondColor = COLORS[(indexOf(firstColor) + 1) % COLORS.length];
        }
        invalidateSelf();
    }

    private static String initial(String name) {
        // Gives the first character of the trimmed name in upper case. A name made only of spaces
        // gives an empty string.
        return TextUtils.isEmpty(name) ? "" : name.trim().substring(0, Math.min(1, name.trim().length())).toUpperCase();
    }

    private static int colorFor(String name) {
        // hashCode % 3 can be negative, so abs maps it into 0..2; for example, -7 % 3 is -1, which
        // becomes 1. A null name gives the first colour.
        return COLORS[name == null ? 0 : Math.abs(name.hashCode() % COLORS.length)];
    }

    private static int indexOf(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // A lone letter is drawn larger than the two letters that share the circle.
        text.setTextSize(radius * (second == null ? 0.9f : 0.7f));
        // The ascent is negative, so this centres the glyphs vertically on cy.
        float baseline = cy - (text.descent() + text.ascent()) / 2;
        // setColor resets the alpha to the colour's own value, so the alpha set through setAlpha
        // is saved and put back.
        int alpha = fill.getAlpha();
        fill.setColor(firstColor);
        fill.setAlpha(alpha);
        if (second == null) {
            canvas.drawCircle(cx, cy, radius, fill);
            canvas.drawText(first, cx, baseline, text);
            return;
        }
        canvas.save();
        // The left half is clipped up to the exact centre, and the right half is clipped from it,
        // so together the halves make up the whole circle.
        canvas.clipRect(b.left, b.top, cx, b.bottom);
        canvas.drawCircle(cx, cy, radius, fill);
        canvas.restore();
        canvas.save();
        canvas.clipRect(cx, b.top, b.right, b.bottom);
        fill.setColor(secondColor);
        fill.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, fill);
        canvas.restore();
        // Each letter sits at the middle of its half, half a radius either side of the centre.
        canvas.drawText(first, cx - radius / 2, baseline, text);
        canvas.drawText(second, cx + radius / 2, baseline, text);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        text.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle is filtered; the letters keep their colour.
        fill.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
