package com.dravano.ui;

/**
 * Some time after the search button opened the contacts list, it may open it again.
 */
final class HomeScreen$13 implements Runnable {
	final HomeScreen owner;

	HomeScreen$13(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.markChatListDirty();
	}
}
