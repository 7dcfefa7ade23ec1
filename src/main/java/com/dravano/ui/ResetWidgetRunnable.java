package com.dravano.ui;

/**
 * The widget menu hint has been shown long enough: the widget goes back to rest.
 */
final class ResetWidgetRunnable implements Runnable {
	final HomeScreen owner;

	ResetWidgetRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.contactsWidgetController.reset();
	}
}
