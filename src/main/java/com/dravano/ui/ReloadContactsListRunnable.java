package com.dravano.ui;

/**
 * Group members changed: the open contacts list rebuilds its rows.
 */
final class ReloadContactsListRunnable implements Runnable {
	final HomeScreen owner;

	ReloadContactsListRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		if (owner.contactsListFragment != null && owner.contactsListFragment.isAdded()) {
			owner.contactsListFragment.reloadAdapter();
			owner.contactsListFragment.refreshSearchText();
		}
	}
}
