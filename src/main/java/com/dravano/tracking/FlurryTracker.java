/*
 * Sends events, errors and sessions to Flurry through its static agent. startSession stores the
 * context that endSession later passes back.
 */
package com.dravano.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Class for tracking Flurry events
 *
 */
public final class FlurryTracker implements AnalyticsTracker {

	private Context context;
	
	@Override
	public final void logEvent(String event, Map<String, String> map) {
		// Empty or null event names are dropped; a null map picks the overload that sends no
		// parameters.
		if (!TextUtils.isEmpty(event)) {
			if (map != null)
				FlurryAgent.logEvent(event, map);
			else
				FlurryAgent.logEvent(event);
		}
	}

	@Override
	public final void startSession(Context ctx) {
		FlurryAgent.setLogEvents(true);

		FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");

		// Kept only so endSession can end the same session.
		this.context = ctx;
	}

	@Override
	public final void endSession() {
		FlurryAgent.onEndSession(this.context);
	}

	@Override
	public final void logError(String event, String message, Throwable throwable) {
		FlurryAgent.onError(event, message, throwable);
	}

}
