package com.dravano.ui;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The settings menu is gone: a hint held back while it was open shows now.
 */
final class SettingsMenuClosedListener implements SlidingMenu.OnClosedListener {
	final HomeScreen owner;

	SettingsMenuClosedListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onClosed() {
		if (owner.hintDeferred) {
			owner.hintDeferred = false;
			owner.showIncomingMessageHint(owner.hintVariant);
		}
	}
}
