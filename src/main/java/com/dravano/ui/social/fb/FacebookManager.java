package com.dravano.ui.social.fb;

/**
 * Holds the app's Facebook settings, configured once at start.
 */
public final class FacebookManager {

	private static FacebookConfig config;

	private FacebookManager() {
	}

	public static void configure(FacebookConfig configuration) {
		config = configuration;
	}
}
