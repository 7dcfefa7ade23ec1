package com.dravano.ui;

import android.view.View;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.data.ThumbnailItem;

/**
 * Follows one message screen: its sender's cell hides while the message is on show and comes
 * back, with the counter, when the screen is done.
 */
final class ChatScreenListener implements ConsumptionScreenListener {
	final HomeScreen owner;
	final ThumbnailItem val$type;
	final ConsumptionFragment val$fragment;

	ChatScreenListener(HomeScreen homeScreen, ThumbnailItem type, ConsumptionFragment fragment) {
		this.owner = homeScreen;
		this.val$type = type;
		this.val$fragment = fragment;
	}

	@Override
	public final void onScreenReady() {
		owner.setContactVisibility(val$type, View.INVISIBLE);
	}

	@Override
	public final void onScreenAttached(ConsumptionFragment fragment) {
		owner.setContactVisibility(val$type, View.VISIBLE);
		owner.resetCounterBadge();
		fragment.setCallback(null);
		owner.removeFragmentLater(fragment, true);
		AppSessionPrefs.getInstance().onUsage(owner);
		owner.contactsListView.setScrollLocked(false);
		if (owner.chatFragment == fragment) {
			owner.chatFragment = null;
		}
	}
}
