package com.dravano.ui;

/**
 * The language changed: texts built from resources are built again.
 */
final class ApplyLocaleRunnable implements Runnable {
	final HomeScreen owner;

	ApplyLocaleRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.settingsWidget.refreshUser();
		owner.contactsListView.reloadContacts(false);
		owner.reloadContacts();
	}
}
