/*
 * Common contract for an analytics back end: events with optional string data, errors, and
 * sessions.
 */
package com.dravano.tracking;

import android.content.Context;

import java.util.Map;

/**
 * Interface for event tracking.
 */
public interface AnalyticsTracker {

	void logEvent(String event, Map<String, String> data);

	void logError(String event, String message, Throwable throwable);

	void startSession(Context ctx);

	void endSession();

}
