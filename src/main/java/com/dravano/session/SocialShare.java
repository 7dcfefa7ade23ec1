/*
 * Builds two branded share images from a user picture and a display name and writes them as JPEGs
 * into a fixed folder on external storage. shareToSocial does the work in an AsyncTask: it loads
 * the picture from a URL, checking the app image cache first, or from a local file, scales it to
 * 640×640, then runs createMirageImage and, only if that succeeds, createTwitterImage. The outcome
 * goes to the static listener, and requestDeleteAfterShare makes that final step delete the source
 * picture. The image builders load resources through appContext, which setContext or shareToSocial
 * must set first.
 */
package com.dravano.session;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.camera.effects.BitmapUtils;
import com.dravano.enummap.BitmapUtil;
import com.dravano.log.LogUtil;
import com.priberio.mirage.R;
import com.dravano.widget.FontHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class SocialShare {
    private static final int IMAGE_HEIGHT = 640;
    private static final int IMAGE_WIDTH = 640;
    /**
     * The Twitter image keeps IMAGE_WIDTH and uses this height, giving a 640×320 canvas.
     */
    private static final int TWITTER_IMAGE_HEIGHT = 320;
    /**
     * Set by requestDeleteAfterShare and cleared in onPostExecute when acted on, so it covers a
     * single finished share.
     */
    static boolean deleteAfterShare = false;
    /**
     * Used for resources, blurring and the typeface; shareToSocial falls back to
     * GlobalContext.getInstance() when nothing was set.
     */
    protected static Context appContext = null;
    // When set, existing share images are drawn again instead of being reused
    private static boolean forceRegenerate = false;
    // Guards against running more than one share task at a time
    static int activeShareCount = 0;
    /**
     * Receives the outcome in onPostExecute; when null, nobody is told.
     */
    static ShareResultListener listener = null;
    /**
     * Output paths written by createMirageImage and createTwitterImage, checked by
     * socialFilesExist and removed by deleteShareFiles.
     */
    public static final String mirageImagePath = Environment.getExternalStorageDirectory() + "/Mirage/Social/mirage.jpg";
    public static final String mirageTwitterImagePath = Environment.getExternalStorageDirectory() + "/Mirage/Social/mirage_twitter.jpg";
    protected static boolean sharing = false;
    /**
     * Holds the most recent task; each shareToSocial call replaces it.
     */
    protected static AsyncTask<Void, Void, Boolean> shareTask;
    /**
     * Left edge and baseline worked out by createTextPaint for the last measured name.
     */
    private static int textX;
    private static int textY;

    /**
     * Starts a new share run. forceRegenerate is set so both images are redrawn for this picture,
     * and activeShareCount is reset to 0 so the checks in onPreExecute and doInBackground don't
     * refuse the new task.
     */
    public static void shareToSocial(final String imagePath, final String displayName) {
        if (appContext == null) {
            appContext = GlobalContext.getInstance();
        }
        forceRegenerate = true;
        sharing = false;
        if (activeShareCount != 0) {
            activeShareCount = 0;
        }
        shareTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    // Refuses to build while the count is positive; otherwise takes the slot
                    // before any other work.
                    if (activeShareCount > 0) {
                        return Boolean.valueOf(false);
                    }
                    activeShareCount++;
                    if (TextUtils.isEmpty(imagePath)) {
                        return Boolean.valueOf(false);
                    }
                    boolean bmpResult;
                    Bitmap bmp;
                    // URLs are looked up in the image cache first and only downloaded on a miss; a
                    // download error is logged and leaves bmp null, which ends the run with false.
                    if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                        bmp = GlobalContext.getImageCache().getBitmap(imagePath);
                        if (bmp == null) {
                            try {
                                bmp = decodeAndClose(new URL(imagePath).openStream());
                            } catch (Exception e) {
                                Log.e("createImageToShare", e.getMessage());
                            }
                        }
                        if (bmp != null) {
                            // Both branches stretch the picture to 640×640 regardless of aspect
                            // ratio, so the builders always start from that size.
                            bmp = Bitmap.createScaledBitmap(bmp, SocialShare.IMAGE_WIDTH, SocialShare.IMAGE_HEIGHT, false);
                        }
                        bmpResult = bmp != null;
                    } else {
                        // If decoding fails it returns null, createScaledBitmap then throws, and
                        // the outer catch reports false.
                        Options options = new Options();
                        options.inPurgeable = true;
                        options.inPreferredConfig = Config.ARGB_8888;
                        bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath, options), SocialShare.IMAGE_WIDTH, SocialShare.IMAGE_HEIGHT, false);
                        bmpResult = bmp != null;
                    }
                    boolean createMirageImage;
                    if (bmpResult) {
                        createMirageImage = SocialShare.createMirageImage(bmp, displayName);
                    } else {
                        createMirageImage = false;
                    }
                    // The Twitter image is built only after the square one succeeds, and success
                    // is reported only when both do.
                    if (createMirageImage && bmp != null) {
                        success = SocialShare.createTwitterImage(bmp, displayName);
                    }
                    return Boolean.valueOf(success);
                } catch (Exception e) {
                    LogUtil.logError("ShareToSocialUserPicture", e);
                    return Boolean.valueOf(false);
                }
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Deletes the source picture at imagePath, not the generated images; the flag is
                // cleared first so it applies to this share only.
                if (SocialShare.deleteAfterShare) {
                    SocialShare.deleteAfterShare = false;
                    try {
                        new File(imagePath).delete();
                    } catch (Throwable t) {
                        LogUtil.logError("ShareToSocialUserPicture", t);
                    }
                }
                // AsyncTask runs onPostExecute on the UI thread, so the listener is called there.
                if (SocialShare.listener != null) {
                    SocialShare.listener.onResult(result.booleanValue());
                }
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                // A task cancelled here gets onCancelled instead of onPostExecute, so the listener
                // isn't called; the reset in shareToSocial leaves the count at 0 for a task
                // started right after it.
                if (SocialShare.activeShareCount != 0) {
                    cancel(true);
                }
            }
        };
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static boolean socialFilesExist() {
        // True only when both output files are present.
        return new File(mirageImagePath).exists() && new File(mirageTwitterImagePath).exists();
    }

    /**
     * Draws the square image: an enlarged blurred band of the picture as background, the logo at
     * (165,73), the profile image centred, and "@" + displayName beneath it. Returns true at once
     * when the file exists and forceRegenerate is off, and false when the folder is missing or any
     * step throws.
     */
    public static boolean createMirageImage(Bitmap bitmap, String displayName) {
        File f = null;
        FileOutputStream out = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Mirage/Social/");
            // The result of mkdirs is ignored, so existence is checked again and false is returned
            // when the folder still isn't there.
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.exists()) {
                f = new File(file, "mirage.jpg");
                if (f.exists() && !forceRegenerate) {
                    return true;
                }
                out = new FileOutputStream(f);
                Config archiveConfig = bitmap.getConfig();
                // getConfig can return null for bitmaps whose format has no public config;
                // ARGB_8888 is used then so copy and createBitmap get a concrete config.
                if (archiveConfig == null) {
                    archiveConfig = Config.ARGB_8888;
                }
                Bitmap background = bitmap.copy(archiveConfig, true);
                Bitmap archiveBitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, archiveConfig);
                Canvas canvas = new Canvas(archiveBitmap);
                Bitmap headerImage = decodeAndClose(appContext.getResources().openRawResource(R.raw.mirage_logo));
                Bitmap blurProfileImage = BitmapUtil.createProfileImage(background, 200);
                Bitmap bluredBg = BitmapUtils.blurBitmap(background, 25, 1.0f, appContext);
                float scaleX = ((float) IMAGE_WIDTH) / ((float) bluredBg.getWidth());
                float scaleY = ((float) IMAGE_HEIGHT) / ((float) bluredBg.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                bluredBg = Bitmap.createBitmap(bluredBg, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, matrix, false);
                // Crops the 500×300 region starting at (70,150) and stretches it back to 640×640,
                // enlarging that middle band about 1.28× horizontally and 2.13× vertically.
                bluredBg = Bitmap.createScaledBitmap(Bitmap.createBitmap(bluredBg, 70, 150, 500, 300), IMAGE_WIDTH, IMAGE_HEIGHT, false);
                canvas.drawBitmap(bluredBg, 0.0f, 0.0f, null);
                canvas.drawBitmap(headerImage, 165.0f, 73.0f, null);
                // Centred on the canvas middle (320,320): a profile 200 pixels wide would start at
                // x = 320 − 100 = 220.
                canvas.drawBitmap(blurProfileImage, (float) (320 - (blurProfileImage.getWidth() / 2)), (float) (320 - (blurProfileImage.getHeight() / 2)), null);
                String displayName2 = "@" + displayName;
                // The paint is centre-aligned, so x 320 is the middle of the text and 490 its
                // baseline.
                canvas.drawText(displayName2, 320.0f, 490.0f, createTextPaint(displayName2));
                archiveBitmap.compress(CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("tag", "Failed to create Social file: mirage.jpg", e);
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeError) {
                    Log.e("tag", "Failed to close Social file: mirage.jpg", closeError);
                }
            }
            if (f != null && f.exists()) {
                f.delete();
            }
            return false;
        }
    }

    /**
     * Same flow as createMirageImage for the 640×320 image: a solid brown panel over x 0–365
     * holding the logo at (59,127), then from x 365 the blurred picture with the profile at
     * (430,50) and the name centred on x 500 at baseline 240.
     */
    public static boolean createTwitterImage(Bitmap bitmap, String displayName) {
        File f = null;
        FileOutputStream out = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Mirage/Social/");
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.exists()) {
                f = new File(mirageTwitterImagePath);
                if (f.exists() && !forceRegenerate) {
                    return true;
                }
                out = new FileOutputStream(f);
                Config archiveConfig = bitmap.getConfig();
                if (archiveConfig == null) {
                    archiveConfig = Config.ARGB_8888;
                }
                Bitmap bitmapToSave = bitmap.copy(archiveConfig, true);
                Bitmap archiveBitmap = Bitmap.createBitmap(IMAGE_WIDTH, TWITTER_IMAGE_HEIGHT, archiveConfig);
                Canvas canvas = new Canvas(archiveBitmap);
                Resources resources = appContext.getResources();
                Bitmap headerImage = decodeAndClose(resources.openRawResource(R.raw.mirage_logo_twitter));
                Bitmap blurProfileImage = BitmapUtil.createProfileImage(bitmapToSave, 146);
                Bitmap bluredBg = BitmapUtils.blurBitmap(bitmapToSave, 25, 1.0f, appContext);
                float scaleX = 275.0f / ((float) bluredBg.getWidth());
                float scaleY = 320.0f / ((float) bluredBg.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                Rect myRect = new Rect(0, 0, 365, 320);
                Paint myPaint = new Paint();
                myPaint.setColor(resources.getColor(R.color.mirage_brown));
                canvas.drawRect(myRect, myPaint);
                // Drawn unscaled from x 365, so only 275 pixels of width remain before the canvas
                // edge and the rest is clipped.
                canvas.drawBitmap(bluredBg, 365.0f, 0.0f, null);
                canvas.drawBitmap(headerImage, 59.0f, 127.0f, null);
                canvas.drawBitmap(blurProfileImage, 430.0f, 50.0f, null);
                String displayName2 = "@" + displayName;
                canvas.drawText(displayName2, 500.0f, 240.0f, createTextPaint(displayName2));
                archiveBitmap.compress(CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("tag", "Failed to create Social file: mirage_twitter.jpg", e);
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeError) {
                    Log.e("tag", "Failed to close Social file: mirage_twitter.jpg", closeError);
                }
            }
            if (f != null && f.exists()) {
                f.delete();
            }
            return false;
        }
    }

    /**
     * Closes the stream in finally even when decoding throws; the result is null when the data
     * can't be decoded.
     */
    private static Bitmap decodeAndClose(InputStream in) throws IOException {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Builds the name paint, with flag 1 being ANTI_ALIAS_FLAG, centre-aligned and sized by the
     * length of the name, which already includes the leading "@".
     */
    private static Paint createTextPaint(String name) {
        Resources resources = appContext.getResources();
        Paint fullNamePaint = new Paint(1);
        fullNamePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fullNamePaint.setTextAlign(Align.CENTER);
        fullNamePaint.setColor(resources.getColor(R.color.mirage_brown));
        int start = 45;
        // Up to 6 characters get 45. From 7 to 12, 4 is added to the length before scaling, so 10
        // characters give (1 − 14/20) × 30 + 15 = 24. From 13 to 20, 16 gives 21. Above 20 the
        // size is fixed at 15, and the max keeps every size at least 15.
        if (name.length() > 20) {
            start = 15;
        } else if (name.length() > 6) {
            int spaceForLeading = 0;
            if (name.length() <= 12) {
                spaceForLeading = 4;
            }
            start = Math.max(15, (int) (((1.0f - ((float) (name.length() + spaceForLeading)) / 20.0f) * 30.0f) + 15.0f));
        }
        fullNamePaint.setTextSize((float) start);
        fullNamePaint.setShadowLayer(1.0f, 0.0f, 1.0f, resources.getColor(R.color.user_drop_shadow_full_name));
        fullNamePaint.setTypeface(FontHelper.getDefaultTypeface(appContext));
        Rect bounds = new Rect();
        fullNamePaint.getTextBounds(name, 0, name.length(), bounds);
        // Left edge that would centre the measured text across 640 pixels, e.g. a 200-pixel-wide
        // name gives (640 − 200) / 2 = 220; textY is the baseline createMirageImage uses.
        textX = (640 - bounds.width()) / 2;
        textY = 490;
        Log.e("PAINT", "X=" + textX + " Y=" + textY);
        return fullNamePaint;
    }

    public static void requestDeleteAfterShare() {
        deleteAfterShare = true;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void setListener(ShareResultListener listener) {
        SocialShare.listener = listener;
    }

    /**
     * Each delete has its own try, so a failure on the first file still lets the second one be
     * removed.
     */
    public static void deleteShareFiles() {
        try {
            new File(mirageImagePath).delete();
        } catch (Throwable t) {
            LogUtil.logError("ShareToSocialUserPicture", t);
        }
        try {
            new File(mirageTwitterImagePath).delete();
        } catch (Throwable t) {
            LogUtil.logError("ShareToSocialUserPicture", t);
        }
    }
}
