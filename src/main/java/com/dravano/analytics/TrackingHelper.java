/*
 * Thin static wrapper over the AppsFlyer SDK: init() sets the developer key in the constructor and
 * sends the initial tracking call with the application context, and the two track methods send
 * named events. Every SDK call is wrapped in a catch of Throwable, so no SDK failure reaches the
 * caller.
 */
package com.dravano.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public final class TrackingHelper {
    private static TrackingHelper instance;

    private TrackingHelper() {
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
    }

    public static TrackingHelper init(Context context) {
        instance = new TrackingHelper();
        try {
            AppsFlyerLib.sendTracking(context.getApplicationContext());
        } catch (Throwable t) {

        }
        return instance;
    }

    public static void trackEvent(Context context, String eventName) {
        try {
            // Variant for events without a caller-supplied value.
            AppsFlyerLib.sendTrackingWithEvent(context, eventName, "");
        } catch (Throwable t) {

        }
    }

    public static void trackEventWithValue(Context context, String eventName, String value) {
        try {
            AppsFlyerLib.sendTrackingWithEvent(context, eventName, value);
        } catch (Throwable t) {

        }
    }

}
