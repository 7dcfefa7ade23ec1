package com.dravano.ui;

import android.view.View;

/**
 * A tap on the incoming-message hint puts it away.
 */
final class HomeScreen$20 implements View.OnClickListener {
	final HomeScreen owner;

	HomeScreen$20(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onClick(View v) {
		owner.hideHintOverlay();
	}
}
