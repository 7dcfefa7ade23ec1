package com.dravano.ui;

import android.os.Message;

/**
 * Refreshes the widget, its recents read again; while a finger is down the refresh waits for its release.
 */
final class ReloadRecentsRunnable implements Runnable {
	final HomeScreen owner;

	ReloadRecentsRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		if (owner.touchDragging) {
			owner.refreshOnRelease = true;
		} else {
			Message message = owner.uiHandler2.obtainMessage(3);
			message.getData().putBoolean("reload_recents", true);
			message.sendToTarget();
		}
	}
}
