/*
 * Holds app-wide constants fixed at class load: maxCount copies MirageConstants.sdkVersion, and
 * three ratios take larger values when ScreenMetrics reports a tablet.
 */
package com.dravano.config2;

import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.MirageConstants;

public final class ScaleConfig {
    public static final int maxCount = MirageConstants.sdkVersion;
    public static final float highRatio;
    public static final float midRatio;
    public static final float lowRatio;
    static {
        highRatio = ScreenMetrics.isTablet() ? 0.35f : 0.2f;
        midRatio = ScreenMetrics.isTablet() ? 0.17f : 0.1f;
        lowRatio = ScreenMetrics.isTablet() ? 0.08f : 0.05f;
    }
}
