package com.dravano.ui;

/**
 * Refreshes the widget; while a finger is down the refresh waits for its release.
 */
final class HomeScreen$8 implements Runnable {
	final HomeScreen owner;

	HomeScreen$8(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		if (owner.touchDragging) {
			owner.refreshOnRelease = true;
		} else {
			owner.uiHandler2.sendEmptyMessage(3);
		}
	}
}
