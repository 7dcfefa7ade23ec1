/*
 * Holds one lazily created instance that fans each call out to its two analytics back ends,
 * Mixpanel first and then Flurry. trackAppOpen and logCrash share the "MirageTracker" preferences:
 * a crash sets a flag that the next app open reports and clears. startSessionAll must run before
 * events are logged, since the Mixpanel tracker only gets its client in startSession.
 */
package com.dravano.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for tracking events.
 */
public final class EventTracker {
  
  /**
   * volatile lets the unsynchronized first check in getInstance see a fully constructed tracker.
   */
  private static volatile EventTracker eventTracker = null;
  private static Object lock = new Object();
  private ArrayList<AnalyticsTracker> trackers = new ArrayList<AnalyticsTracker>();
  
  public EventTracker() {
    trackers.add(new MixpanelTracker());
    trackers.add(new FlurryTracker());
  }
  
  public static EventTracker getInstance() {
    if (eventTracker == null) {
      synchronized (lock) {
        if (eventTracker == null) {
          eventTracker = new EventTracker();
        }
      }
    }
    return eventTracker;
  }
  
  public final void trackEvent(TrackingEvent event, Map<String, String> data) {
	new StringBuilder("Trcking event ").append(event.getValue()).append("  : ").append(data);
    // Each tracker gets the same event name and the same map instance.
    for (AnalyticsTracker tracker: trackers) {
      tracker.logEvent(event.getValue(), data);
    }
  }
  
  public final void startSessionAll(Context ctx) {
    for (AnalyticsTracker tracker: trackers) {
      tracker.startSession(ctx);
    }
  }
  
  public final void logCrash(Context ctx, String event, String message, Throwable throwable) {
    for (AnalyticsTracker tracker: trackers) {
      tracker.logError(event, message, throwable);
    }
    // The "crashed" flag stays set until the next trackAppOpen reads it and reports
    // back_from_crash as "Yes".
    SharedPreferences prefs = ctx.getSharedPreferences("MirageTracker", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("crashed", true);
    editor.apply();
  }
  
  /**
   * Reports whole seconds since startUptime, truncated; for example, startUptime 5000 and current
   * uptime 65500 give (65500 - 5000) / 1000 = 60. uptimeMillis does not count deep sleep, so the
   * caller must pass an uptimeMillis value too.
   */
  public final void trackAppClose(long startUptime) {
    long appUptime = SystemClock.uptimeMillis();
    long appUsageTime = (appUptime - startUptime) / 1000;
    Map<String, String> data = new HashMap<String, String>(1);
    data.put("time_used", Long.toString(appUsageTime));
    for (AnalyticsTracker tracker: trackers) {
      tracker.logEvent(TrackingEvent.APP_CLOSE.getValue(), data);
    }    
  }
  
  public final void endSessionAll() {
    for (AnalyticsTracker tracker: trackers) {
      tracker.endSession();
    }
  }
  
  /**
   * Sends INSTALL only on the first open, then APP_OPEN with the open count, the seconds since the
   * previous open and whether the last run crashed.
   */
  public final void trackAppOpen(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences("MirageTracker", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    boolean installed = prefs.getBoolean("installed", false);
    if (!installed) {
      // The installed flag goes through the same editor, so it is saved by the single apply below.
      editor.putBoolean("installed", true);
      for (AnalyticsTracker tracker: trackers) {
        tracker.logEvent(TrackingEvent.INSTALL.getValue(), null);
      }
	  TrackingHelper.trackEvent(ctx, AnalyticsEvent.INSTALL.getEventName());
    }
    int appOpenCount = prefs.getInt("app_open_count", 0);
    appOpenCount++;
    long now = System.currentTimeMillis();
    // On the first open the stored time defaults to now, so time_since_last_open is 0.
    long lastLaunch = prefs.getLong("app_open_time", now);
    long timeFromLastLaunch = (now - lastLaunch) / 1000;
    boolean crashed = prefs.getBoolean("crashed", false);
    
    editor.putInt("app_open_count", appOpenCount);
    editor.putLong("app_open_time", now);
    // Clearing the flag now means a crash is reported on only one open.
    editor.putBoolean("crashed", false);
    editor.apply();
    
    Map<String, String> data = new HashMap<String, String>();
    data.put("times", Integer.toString(appOpenCount));
    data.put("type", "launch");
    data.put("time_since_last_open", Long.toString(timeFromLastLaunch));
    data.put("back_from_crash", crashed ? "Yes" : "No");
    for (AnalyticsTracker tracker: trackers) {
      tracker.logEvent(TrackingEvent.APP_OPEN.getValue(), data);
    }
  }
  
}
