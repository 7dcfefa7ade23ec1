/*
 * Decodes, blurs and recolours bitmaps, and resolves a content Uri to a file path. decodeSampled
 * reads the image bounds through readImageSize and then decodes at a reduced sample size.
 * blurBitmap shrinks the image and blurs it with RenderScript's intrinsic on API 17 and above,
 * otherwise with a software stack blur. boostSaturation doubles HSV saturation. Only
 * getPathFromUri uses the stored Context, and the decoding streams are closed through
 * closeQuietly.
 */
package com.dravano.camera.effects;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapUtils {
    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    private static void closeQuietly(Closeable closeable) {
        // Null is allowed so finally blocks can pass a stream that was never opened; a close
        // failure is printed, not thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static Rect readImageSize(Uri imageUri) {
        Rect imageSize = new Rect();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(imageUri.getPath());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; a missing file returns an
            // empty Rect, and a failed decode leaves the size at -1 as BitmapFactory reports it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            imageSize.right = options.outWidth;
            imageSize.bottom = options.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileInputStream);
        }
        return imageSize;
    }

    public static Bitmap decodeSampled(Uri uri) {
        Bitmap bitmap = null;
        FileInputStream bitmapStream = null;
        try {
            Rect imageSize = readImageSize(uri);
            // Example: 4000x3000 gives max(6, 4) = 6, and the next line yields the same value.
            // BitmapFactory rounds 6 down to the power of two 4, so the decode is 1000x750. Images
            // under 640 on both sides give 0, which the decoder treats as 1.
            int targetSize = Math.max(imageSize.width() / 640, imageSize.height() / 640);
            int sampleSize = Math.min(targetSize, Math.max(imageSize.width() / 640, imageSize.height() / 640));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferQualityOverSpeed = true;
            options.inSampleSize = sampleSize;
            // A second stream is opened because the bounds pass read from and closed the first.
            bitmapStream = new FileInputStream(uri.getPath());
            bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
        } catch (Exception e) {
            Log.e("BitmapUtils", "Error decoding the bitmap : " + uri, e);
        } finally {
            closeQuietly(bitmapStream);
        }
        return bitmap;
    }

    /**
     * A null or empty cursor, or one without a "_data" column, falls back to the Uri's own path.
     * Otherwise the "_data" column of the first
     * row is returned.
     */
    public final String getPathFromUri(Uri uri) {
        // All columns are requested; only "_data" is read.
        Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            int columnIndex = cursor.getColumnIndex("_data");
            // moveToFirst is false for an empty cursor.
            if (!cursor.moveToFirst() || columnIndex < 0) {
                return uri.getPath();
            }
            String cursorString = cursor.getString(columnIndex);
            return cursorString;
        } finally {
            // The finally block closes the cursor on both return paths.
            cursor.close();
        }
    }

    /**
     * Returns a bitmap scaled down by smallImageDesiredSize and then blurred; 1200x800 with 4
     * gives 300x200. A radius of 0 or less returns null only on the pre-17 path.
     */
    public static Bitmap blurBitmap(Bitmap sentBitmap, int radius, float smallImageDesiredSize, Context context) {
        Bitmap resultBitmap = null;
        if (Build.VERSION.SDK_INT >= 17) {
            int scaledWidth = (int) (((float) sentBitmap.getWidth()) / smallImageDesiredSize);
            int scaledHeight = (int) (((float) sentBitmap.getHeight()) / smallImageDesiredSize);
            // A mutable ARGB_8888 copy matches the U8_4 element the blur script uses; it is
            // recycled once the scaled bitmap exists.
            Bitmap sourceBitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            resultBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, false);
            sourceBitmap.recycle();
            RenderScript rs = RenderScript.create(context);
            // Usage flag 1 is USAGE_SCRIPT. The output allocation shares the input's type, so the
            // blurred pixels copy straight back into resultBitmap.
            Allocation input = Allocation.createFromBitmap(rs, resultBitmap, Allocation.MipmapControl.MIPMAP_FULL, 1);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            // ScriptIntrinsicBlur accepts only radii above 0 and up to 25.
            script.setRadius((float) radius);
            script.forEach(output);
            output.copyTo(resultBitmap);
            // A new RenderScript context is made on every call, so each object is destroyed here
            // to free its native resources.
            script.destroy();
            input.destroy();
            output.destroy();
            rs.destroy();
        } else if (radius <= 0) {
            return null;
        } else {
            // Software stack blur: a horizontal pass into r/g/b, then a vertical pass back into pix
            resultBitmap = Bitmap.createScaledBitmap(sentBitmap, (int) (((float) sentBitmap.getWidth()) / smallImageDesiredSize), (int) (((float) sentBitmap.getHeight()) / smallImageDesiredSize), false);
            int w = resultBitmap.getWidth();
            int h = resultBitmap.getHeight();
            int[] pix = new int[(w * h)];
            resultBitmap.getPixels(pix, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            int wh = w * h;
            // The window spans 2r+1 pixels; r = 2 gives 5.
            int div = (radius + radius) + 1;
            int[] r = new int[wh];
            int[] g = new int[wh];
            int[] b = new int[wh];
            int[] vmin = new int[Math.max(w, h)];
            // divsum becomes (r+1)^2, the sum of the triangle weights: r = 2 gives weights
            // 1,2,3,2,1, which sum to 9.
            int divsum = (div + 1) >> 1;
            divsum *= divsum;
            // Lookup table for sum / divsum; a weighted sum is at most 255 * divsum, so 256 *
            // divsum entries cover it.
            int[] dv = new int[(256 * divsum)];
            for (int i = 0; i < 256 * divsum; i++) {
                dv[i] = i / divsum;
            }
            // Ring buffer with the RGB of the pixels currently in the window.
            int[][] stack = new int[div][3];
            int radiusPlusOne = radius + 1;
            int yw = 0;
            int yi = 0;
            for (int y = 0; y < h; y++) {
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                // Seeds the window around x = 0, repeating the edge pixel for negative offsets,
                // and gives each pixel weight r+1-|i|. The rinsum, ginsum and binsum totals
                // collect the left half including the centre; the routsum, goutsum and boutsum
                // totals collect the right half.
                for (int i = -radius; i <= radius; i++) {
                    int p = pix[Math.min(wm, Math.max(i, 0)) + yi];
                    int[] sir = stack[i + radius];
                    sir[0] = (16711680 & p) >> 16;
                    sir[1] = (65280 & p) >> 8;
                    sir[2] = p & 255;
                    int rbs = radiusPlusOne - Math.abs(i);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    if (i > 0) {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    } else {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    }
                }
                int stackpointer = radius;
                for (int x = 0; x < w; x++) {
                    // Each step writes the current average and subtracts the left half, since
                    // every left pixel loses one weight. It then drops the oldest entry, adds the
                    // entering pixel to the right half and adds that half, since every right pixel
                    // gains one weight. Last, the centre pixel moves from the right half to the
                    // left. Example with r = 1 and red values 0,40,80: the start sum 0+0+40 = 40
                    // gives 10, then 40 - 0 + (40+80) = 160 gives 40 = (0 + 2*40 + 80) / 4.
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    rsum -= rinsum;
                    gsum -= ginsum;
                    bsum -= binsum;
                    // The slot r positions behind the centre holds the oldest pixel, and the
                    // entering pixel reuses that slot.
                    int[] sir = stack[((stackpointer - radius) + div) % div];
                    rinsum -= sir[0];
                    ginsum -= sir[1];
                    binsum -= sir[2];
                    if (y == 0) {
                        // The entering pixel's column, clamped to the last column, is computed on
                        // the first row and reused for every row.
                        vmin[x] = Math.min(x + radius + 1, wm);
                    }
                    int p = pix[vmin[x] + yw];
                    sir[0] = (16711680 & p) >> 16;
                    sir[1] = (65280 & p) >> 8;
                    sir[2] = p & 255;
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    rsum += routsum;
                    gsum += goutsum;
                    bsum += boutsum;
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[stackpointer];
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    routsum -= sir[0];
                    goutsum -= sir[1];
                    boutsum -= sir[2];
                    yi++;
                }
                yw += w;
            }
            // The vertical pass runs the same scheme down each column over the horizontal results
            // in r, g and b.
            for (int x = 0; x < w; x++) {
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                // yp starts r rows above the top, and Math.max clamps those rows to row 0.
                int yp = (-radius) * w;
                for (int i = -radius; i <= radius; i++) {
                    yi = Math.max(0, yp) + x;
                    int[] sir = stack[i + radius];
                    sir[0] = r[yi];
                    sir[1] = g[yi];
                    sir[2] = b[yi];
                    int rbs = radiusPlusOne - Math.abs(i);
                    rsum += r[yi] * rbs;
                    gsum += g[yi] * rbs;
                    bsum += b[yi] * rbs;
                    if (i > 0) {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    } else {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    }
                    // Stopping once i reaches hm keeps the seed rows at or above the last row when
                    // the radius exceeds the image height.
                    if (i < hm) {
                        yp += w;
                    }
                }
                yi = x;
                int stackpointer = radius;
                for (int y = 0; y < h; y++) {
                    // Alpha is kept from the original pixel; only RGB is replaced by the blurred
                    // values.
                    pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                    rsum -= rinsum;
                    gsum -= ginsum;
                    bsum -= binsum;
                    int[] sir = stack[((stackpointer - radius) + div) % div];
                    rinsum -= sir[0];
                    ginsum -= sir[1];
                    binsum -= sir[2];
                    if (x == 0) {
                        // Stores the row offset (row * w) of the entering pixel, clamped to the
                        // last row; the vmin array is reused from the horizontal pass.
                        vmin[y] = Math.min(y + radiusPlusOne, hm) * w;
                    }
                    int p = vmin[y] + x;
                    sir[0] = r[p];
                    sir[1] = g[p];
                    sir[2] = b[p];
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    rsum += routsum;
                    gsum += goutsum;
                    bsum += boutsum;
                    stackpointer = (stackpointer + 1) % div;
                    sir = stack[stackpointer];
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    routsum -= sir[0];
                    goutsum -= sir[1];
                    boutsum -= sir[2];
                    yi += w;
                }
            }
            resultBitmap.setPixels(pix, 0, w, 0, 0, w, h);
        }
        return resultBitmap;
    }

    public static Bitmap boostSaturation(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[(width * height)];
        float[] hsv = new float[3];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = (i * width) + j;
                // Saturation is doubled and clamped to 1 while hue and value stay unchanged: 0.3
                // becomes 0.6 and 0.7 becomes 1.0.
                Color.colorToHSV(pixels[index], hsv);
                hsv[1] = hsv[1] * 2.0f;
                hsv[1] = (float) Math.max(0.0d, Math.min((double) hsv[1], 1.0d));
                // HSVToColor without an alpha argument returns an opaque colour, so any
                // transparency is lost.
                pixels[index] = Color.HSVToColor(hsv);
            }
        }
        // The result goes into a new bitmap and the input is not modified.
        Bitmap enhancedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        enhancedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return enhancedBitmap;
    }
}
