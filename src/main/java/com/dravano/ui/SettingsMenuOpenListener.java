package com.dravano.ui;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The settings menu starts to slide in: the widget and the menu button take the open state.
 */
final class SettingsMenuOpenListener implements SlidingMenu.OnOpenListener {
	final HomeScreen owner;

	SettingsMenuOpenListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onOpen() {
		owner.settingsWidget.markMenuOpen();
		owner.menuButton.open();
		owner.hideKeyboard();
	}
}
