// Stand-in for the AppsFlyer attribution SDK: the static key and tracking calls the app makes, written to the log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private static String appsFlyerKey;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
        sendTrackingWithEvent(context, "launch", "");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        if (appsFlyerKey != null) {
            Log.i("AppsFlyer", eventName + (eventValue == null || eventValue.isEmpty() ? "" : " = " + eventValue));
        }
    }
}
