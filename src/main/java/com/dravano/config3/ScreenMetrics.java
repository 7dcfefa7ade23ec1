package com.dravano.config3;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Display metrics shared by the screens, in pixels. The square camera/media area spans the width
 * at the top; the contacts area takes the height below it. Read from the system display at class
 * load and refreshed by updateScreenMetrics on configuration changes.
 */
public final class ScreenMetrics {

    public static int width;
    public static int height;
    public static int screenWidth;
    public static int screenHeight;
    public static int SCREEN_HEIGHT;
    /** Height of the square area at the top of the screen (camera preview, dialog tops). */
    public static int TOP_VIEW_HEIGHT;
    public static int mediaHeight;
    /** Height left below the square top area. */
    public static int contactsAreaHeight;
    public static int availableHeight;
    public static float scaleFactor;
    private static boolean tablet;

    static {
        update(Resources.getSystem());
    }

    private ScreenMetrics() {
    }

    public static void updateScreenMetrics(Activity activity) {
        update(activity.getResources());
    }

    public static boolean isTablet() {
        return tablet;
    }

    private static void update(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        width = screenWidth = metrics.widthPixels;
        height = screenHeight = SCREEN_HEIGHT = metrics.heightPixels;
        TOP_VIEW_HEIGHT = mediaHeight = width;
        contactsAreaHeight = availableHeight = Math.max(0, height - width);
        scaleFactor = metrics.density;
        tablet = configuration.smallestScreenWidthDp >= 600;
    }
}
