package com.dravano.ui;

import com.priberio.mirage.data.Media;

/**
 * A second after a send, the receiver's cell is drawn again from its stored state.
 */
final class RefreshReceiverCellRunnable implements Runnable {
	final HomeScreen owner;
	final Media val$receiver;

	RefreshReceiverCellRunnable(HomeScreen homeScreen, Media receiver) {
		this.owner = homeScreen;
		this.val$receiver = receiver;
	}

	@Override
	public final void run() {
		owner.contactsListView.refreshContact(val$receiver);
	}
}
