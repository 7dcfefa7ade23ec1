/*
 * Sends events to Mixpanel through a client obtained in startSession, which must be called before
 * logEvent. Errors are not forwarded.
 */
package com.dravano.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import org.json.JSONObject;

/**
 * Class for mixpanel tracking events.
 */
public final class MixpanelTracker implements AnalyticsTracker {

	private MixpanelAPI mixpanel;
	
	@Override
	public final void logEvent(String eventName, Map<String, String> map) {
		if (!TextUtils.isEmpty(eventName)) {
			// The string map becomes a JSONObject of properties; a null map is sent as null.
			mixpanel.track(eventName, map != null ? new JSONObject(map) : null);
		}
	}
	
	@Override
	public final void logError(String event, String message, Throwable throwable) {
		
	}

	@Override
	public final void startSession(Context ctx) {
		mixpanel = MixpanelAPI.getInstance(ctx, "YOUR_MIXPANEL_TOKEN");
	}

	@Override
	public final void endSession() {
		// Before startSession the client is null, so ending the session then does nothing.
		if (mixpanel != null)
			mixpanel.a();
	}
}
