package com.dravano.log;

import android.util.Log;

public final class LogUtil {

    /**
     * Logs an error together with its message and stack trace.
     * @param tag: tag of caller
     * @param e: exception
     */
	public static void logError(final String tag, final Throwable e) {
		Log.e(tag, e.getMessage(), e);
	}

}
