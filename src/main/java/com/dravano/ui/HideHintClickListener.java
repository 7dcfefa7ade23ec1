package com.dravano.ui;

import android.view.View;

/**
 * A tap on the incoming-message hint puts it away.
 */
final class HideHintClickListener implements View.OnClickListener {
	final HomeScreen owner;

	HideHintClickListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onClick(View v) {
		owner.hideHintOverlay();
	}
}
