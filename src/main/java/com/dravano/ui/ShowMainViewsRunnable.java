package com.dravano.ui;

import android.view.View;

/**
 * After a capture's touch ends: the views the capture hid come back.
 */
final class ShowMainViewsRunnable implements Runnable {
	final HomeScreen owner;

	ShowMainViewsRunnable(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void run() {
		owner.videoProgressBar.setVisibility(View.GONE);
		owner.showMainViews();
	}
}
