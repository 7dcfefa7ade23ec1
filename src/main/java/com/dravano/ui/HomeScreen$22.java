package com.dravano.ui;

/**
 * The language changed: texts built from resources are built again.
 */
final class HomeScreen$22 implements Runnable {
	final HomeScreen owner;

	HomeScreen$22(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.settingsWidget.refreshUser();
		owner.contactsListView.reloadContacts(false);
		owner.reloadContacts();
	}
}
