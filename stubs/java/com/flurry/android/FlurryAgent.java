// Stand-in for the Flurry analytics SDK: the session and event calls the app makes, written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Writes events to the Android log instead of sending them to Flurry, and logEvent drops every
 * event unless setLogEvents(true) was called and a session is open.
 */
public final class FlurryAgent {

    private static boolean logEvents;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onStartSession(Context context, String key) {
        apiKey = key;
    }

    public static void onEndSession(Context context) {
        apiKey = null;
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        if (logEvents && apiKey != null) {
            Log.i("FlurryAgent", event + (parameters == null ? "" : " " + parameters));
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.w("FlurryAgent", errorId + ": " + message, throwable);
    }
}
