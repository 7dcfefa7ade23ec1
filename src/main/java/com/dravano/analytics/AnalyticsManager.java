/*
 * Forwards app events to TrackingHelper through one shared instance, passing the global context,
 * the event's name and its properties as a JSON object string.
 */
package com.dravano.analytics;

import com.dravano.application.GlobalContext;

import org.json.JSONObject;

import java.util.Map;

/**
 * Logs app events with their properties through the tracking SDK.
 */
public final class AnalyticsManager {

    private static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public final void logEvent(AnalyticsEvent event, Map<String, String> properties) {
        // The property map goes as one JSON string of keys to values.
        TrackingHelper.trackEventWithValue(GlobalContext.getInstance(), event.getEventName(),
                new JSONObject(properties).toString());
    }
}
