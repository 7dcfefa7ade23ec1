package com.dravano.ui;

import android.view.View;
import com.priberio.mirage.data.Media;

/**
 * After a send: the receiver's cell stops its sending look, and unless the notice stays up the
 * top notification goes.
 */
final class ClearSendingStateRunnable implements Runnable {
	final HomeScreen owner;
	final Media val$receiver;
	final boolean val$keepNotification;

	ClearSendingStateRunnable(HomeScreen homeScreen, Media receiver, boolean keepNotification) {
		this.owner = homeScreen;
		this.val$receiver = receiver;
		this.val$keepNotification = keepNotification;
	}

	@Override
	public final void run() {
		val$receiver.setLoaded(false);
		owner.contactsListView.refreshContact(val$receiver);
		if (!val$keepNotification) {
			owner.topNotificationText.setVisibility(View.GONE);
		}
	}
}
