package com.dravano.ui;

/**
 * Group members changed: the open contacts list rebuilds its rows.
 */
final class HomeScreen$6 implements Runnable {
	final HomeScreen owner;

	HomeScreen$6(HomeScreen homeScreen) {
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
