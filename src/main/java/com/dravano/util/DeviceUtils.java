package com.dravano.util;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Compares with Build.BRAND regardless of case.
     */
    public static boolean isBrand(String brand) {
        return brand.equalsIgnoreCase(Build.BRAND);
    }
}
