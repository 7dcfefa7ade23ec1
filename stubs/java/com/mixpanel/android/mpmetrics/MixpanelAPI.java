// Stand-in for the Mixpanel analytics SDK: getInstance, track and a() (flush), events kept in memory and flushed to the log.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final List<String> queue = new ArrayList<String>();

    private MixpanelAPI() {
    }

    /** One instance per token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI();
            instances.put(token, api);
        }
        return api;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        queue.add(properties == null ? eventName : eventName + " " + properties);
    }

    /** Flushes the queued events. */
    public synchronized void a() {
        for (String event : queue) {
            Log.i("Mixpanel", event);
        }
        queue.clear();
    }
}
