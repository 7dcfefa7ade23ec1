package com.dravano.enummap;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;

import com.dravano.application.BuildFlavor;

/**
 * Bitmap shapes and sizes used by the image cache, the camera and the share screens.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * The longest edge in pixels an image is decoded at for a flavor: thumbnails at 96dp, the
     * three host slots and others at 0, which means as large as the image is.
     */
    public static int computeSize(final int flavor) {
        if (flavor == BuildFlavor.THUMBNAIL) {
            return (int) (96 * Resources.getSystem().getDisplayMetrics().density);
        }
        return 0;
    }

    /** The centre square of the bitmap scaled to size, inside a circle; transparent around it. */
    public static Bitmap circleCrop(final Bitmap bitmap, final int size) {
        return roundedSquare(bitmap, size, size / 2f);
    }

    /** The centre square of the bitmap scaled to size, with corners rounded by a tenth of it. */
    public static Bitmap getRoundedBitmap(final Bitmap bitmap, final int size) {
        return roundedSquare(bitmap, size, size / 10f);
    }

    /** A round profile picture of the given size from the bitmap's centre. */
    public static Bitmap createProfileImage(final Bitmap bitmap, final int size) {
        return circleCrop(bitmap, size);
    }

    /** A copy of the bitmap, mirrored left to right when mirror is set. */
    public static Bitmap transform(final Bitmap bitmap, final boolean mirror) {
        final Matrix matrix = new Matrix();
        if (mirror) {
            matrix.preScale(-1f, 1f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The file path of a content or file URI; null when the provider has none. */
    public static String getPathFromUri(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        final Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    private static Bitmap roundedSquare(final Bitmap bitmap, final int size, final float radius) {
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final int edge = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final float scale = (float) size / edge;
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - edge) / 2f, -(bitmap.getHeight() - edge) / 2f);
        matrix.postScale(scale, scale);
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        return result;
    }
}
