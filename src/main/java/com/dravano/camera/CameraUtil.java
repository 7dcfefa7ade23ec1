/*
 * Static helpers for the camera classes: dialogs that finish the activity, camera opening guarded
 * by device policy, rotation arithmetic, timestamped file names, fade animations and window
 * tweaks. init stores the large-screen flag, display density and a file-name formatter in static
 * fields, so it must run before anything reads them. The other helpers take everything they need
 * as arguments.
 */
package com.dravano.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.priberio.mirage.R;

import java.io.Closeable;

public final class CameraUtil
{
    private static boolean isLargeScreen;
    private static FileNameFormatter dateFormatter;
    private static int cachedRotation = -1;
    private static float screenDensity = 1.0F;
    private static int screenSize[] = new int[2];

    /**
     * The dialog cannot be cancelled, and its only button finishes the given activity, so the user
     * cannot go back into it.
     */
    public static void showAlertDialog(final Activity activity, String title, String message)
    {
        (new AlertDialog.Builder(activity)).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i)
            {
                activity.finish();
            }
        }).show();
    }

    public static void init(Context context)
    {
        // A screen counts as large when its configured width is at least 1024 dp.
        isLargeScreen = context.getResources().getConfiguration().screenWidthDp >= 1024;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(displaymetrics);
        screenDensity = displaymetrics.density;
        dateFormatter = new FileNameFormatter(context.getString(R.string.image_file_name_format));
    }

    /**
     * Null is ignored, and any Throwable thrown by close is swallowed, including Errors.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
            try
            {
                closeable.close();
            }
            catch (Throwable throwable) { }
    }

    /**
     * Throws AssertionError when flag is false, whether or not JVM assertions are enabled.
     */
    public static void assertTrue(boolean flag)
    {
        if (!flag)
            throw new AssertionError();
        else
            return;
    }

    /**
     * Opens camera id i through the CameraHolder singleton. It throws CameraDisabledException
     * first if policy disables cameras. On eng builds an open failure becomes a RuntimeException,
     * so it crashes instead of being handled.
     */
    public static Camera openCamera(Activity activity, int i)
        throws CameraDisabledException, CameraOpenException
    {
        // A null admin component asks whether any active device admin disables the camera.
        if (((DevicePolicyManager)activity.getSystemService("device_policy")).getCameraDisabled(null))
            throw new CameraDisabledException();
        try
        {
            return CameraHolder.getInstance().open(i);
        }
        catch (CameraOpenException cameraopenexception)
        {
            if ("eng".equals(Build.TYPE))
                throw new RuntimeException("openCamera failed", cameraopenexception);
            else
                throw cameraopenexception;
        }
    }

    /**
     * Same non-cancelable pattern as showAlertDialog, with a fixed camera-error title and a
     * message taken from resource id i.
     */
    public static void showErrorDialog(final Activity activity, int i)
    {
        (new AlertDialog.Builder(activity)).setCancelable(false).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.camera_error_title).setMessage(i).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int j)
            {
                activity.finish();
            }
        }).show();
    }

    /**
     * Returns t unchanged so it can be used inline; null throws NullPointerException.
     */
    public static <T> T requireNonNull(T t)
    {
        if (t == null)
            throw new NullPointerException();
        else
            return t;
    }

    /**
     * Maps the Surface rotation constant to degrees: 1 gives 90, 2 gives 180, 3 gives 270, and 0
     * or any other value gives 0.
     */
    public static int getDisplayRotation(Activity activity)
    {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation())
        {
        default:
            return 0;

        case 1: // '\001'
            return 90;

        case 2: // '\002'
            return 180;

        case 3: // '\003'
            return 270;

        case 0: // '\0'
            return 0;
        }
    }

    /**
     * Returns the preview rotation for camera j when the display is rotated i degrees. For a front
     * camera (facing 1) the sum is negated: sensor 270 with display 90 gives (360 - 0) % 360 = 0.
     * A back camera subtracts instead: sensor 90 with display 0 gives 90.
     */
    public static int getCameraDisplayOrientation(int i, int j)
    {
        android.hardware.Camera.CameraInfo camerainfo = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(j, camerainfo);
        if (camerainfo.facing == 1)
            i = (360 - (camerainfo.orientation + i) % 360) % 360;
        else
            i = (camerainfo.orientation - i + 360) % 360;
        return i;
    }

    /**
     * Snaps angle i to the nearest multiple of 90. The previous value j is kept unless i has moved
     * at least 50 degrees from it, measured the short way round; j == -1 means there is no
     * previous value. Example: i=80, j=0 gives (125/90)*90 = 90, while i=40, j=0 keeps 0. i=350
     * gives 360 % 360 = 0.
     */
    public static int roundOrientation(int i, int j)
    {
        boolean flag = true;
        if (j != -1)
        {
            int k = Math.abs(i - j);
            if (Math.min(k, 360 - k) < 50)
                flag = false;
        }
        if (flag)
            return (i + 45) / 90 * 90 % 360;
        else
            return j;
    }

    /**
     * No extension is added; callers append one, as ImageSaver does with ".jpg". flag picks the
     * video prefix over the image prefix.
     */
    public static String createFileName(long l, boolean flag)
    {
        String s;
        StringBuilder stringbuilder = new StringBuilder();
        if (flag)
        {
            s = "mirage_vid_";
        } else
        {
            s = "mirage_img_";
        }
        return stringbuilder.append(s).append(DateFormat.format("yyyy-MM-dd_kk.mm.ss", l).toString()).toString();
    }

    public static void fadeIn(View view)
    {
        fadeInWithDuration(view, 400);
    }

    /**
     * Only views that are not already VISIBLE are animated, so repeated calls do not restart the
     * fade.
     */
    public static void fadeInWithDuration(View view, int duration)
    {
        if (view.getVisibility() != 0)
        {
            view.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(duration);
            view.startAnimation(animation);
        }
    }

    /**
     * Only visible views fade; the view is set GONE right after its 400 ms alpha animation starts.
     */
    public static void fadeOut(View view)
    {
        if (view.getVisibility() == 0)
        {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(400L);
            view.startAnimation(animation);
            view.setVisibility(View.GONE);
        }
    }

    public static void hideSystemUi(Window window)
    {
        android.view.WindowManager.LayoutParams layoutparams = window.getAttributes();
        // 1 is View.SYSTEM_UI_FLAG_LOW_PROFILE, which dims the system bar icons.
        layoutparams.systemUiVisibility = 1;
        window.setAttributes(layoutparams);
    }

    public static void setDimBrightnessIfAuto(Window window, ContentResolver contentresolver)
    {
        // Mode 1 means automatic brightness; only then is the window set to 70% brightness. A
        // missing setting defaults to 0, manual, and leaves the window unchanged.
        if (Settings.System.getInt(contentresolver, "screen_brightness_mode", 0) == 1)
        {
            android.view.WindowManager.LayoutParams layoutparams = window.getAttributes();
            layoutparams.screenBrightness = 0.7F;
            window.setAttributes(layoutparams);
        }
    }

}
