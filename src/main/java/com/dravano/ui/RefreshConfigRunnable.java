package com.dravano.ui;

import android.os.SystemClock;

/**
 * On resume, off the main thread: the configuration is reloaded when due, and the time of this
 * fetch is kept for isIdleForSync.
 */
final class RefreshConfigRunnable implements Runnable {
	final HomeScreen owner;

	RefreshConfigRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.lastFetchMillis = SystemClock.elapsedRealtime();
		owner.refreshConfigurationIfNeeded();
	}
}
