package com.dravano.ui;

/**
 * Some time after the search button opened the contacts list, it may open it again.
 */
final class ReenableSearchRunnable implements Runnable {
	final HomeScreen owner;

	ReenableSearchRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.markChatListDirty();
	}
}
