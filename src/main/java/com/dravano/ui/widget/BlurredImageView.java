/*
 * Shows any bitmap it is given flipped left to right and blurred, and shows a plain colour when it
 * has no image and a placeholder is set. blur draws the source, mirrored, into a bitmap twelve
 * times smaller, then scales that back up to full size with filtering, which smooths it.
 * setImageDrawable routes bitmap drawables through blur and passes other drawables through
 * unchanged.
 */
package com.dravano.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The consumption screen's backdrop: whatever bitmap it is given is shown mirrored and blurred.
 * The blur scales the picture down and back up with filtering.
 */
public class BlurredImageView extends ImageView {
    /**
     * For example, a 1200x800 source is reduced to 100x66 before it is scaled back up.
     */
    private static final int SCALE_DOWN = 12;

    private PlaceholderOptions placeholder;

    public BlurredImageView(Context context) {
        this(context, null);
    }

    public BlurredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Shows the placeholder's colour until a bitmap is set.
     */
    public final void setPlaceholderOptions(PlaceholderOptions options) {
        placeholder = options;
        if (options != null) {
            // The colour shows at once, even before any bitmap is set.
            super.setImageDrawable(new ColorDrawable(options.color));
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable holding a bitmap is blurred; any other drawable passes through
        // unchanged.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            super.setImageDrawable(new BitmapDrawable(getResources(), blur(((BitmapDrawable) drawable).getBitmap())));
        } else if (drawable == null && placeholder != null) {
            super.setImageDrawable(new ColorDrawable(placeholder.color));
        } else {
            super.setImageDrawable(drawable);
        }
    }

    static Bitmap blur(Bitmap source) {
        // At least one pixel wide and high, so sources smaller than 12 px still work.
        int width = Math.max(1, source.getWidth() / SCALE_DOWN);
        int height = Math.max(1, source.getHeight() / SCALE_DOWN);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        Matrix mirror = new Matrix();
        // The negative x scale flips the image, and translating by the width moves it back into
        // view.
        mirror.setScale(-(float) width / source.getWidth(), (float) height / source.getHeight());
        mirror.postTranslate(width, 0);
        canvas.drawBitmap(source, mirror, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Scaling back to the source size with filtering makes the blur, and the result has the
        // source's dimensions.
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }
}
