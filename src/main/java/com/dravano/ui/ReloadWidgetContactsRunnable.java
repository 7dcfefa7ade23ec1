package com.dravano.ui;

/**
 * A group's picture changed: the widget reloads its contacts (message 3).
 */
final class ReloadWidgetContactsRunnable implements Runnable {
	final HomeScreen owner;

	ReloadWidgetContactsRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.uiHandler2.sendEmptyMessage(3);
	}
}
