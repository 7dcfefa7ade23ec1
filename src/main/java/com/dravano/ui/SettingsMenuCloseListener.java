package com.dravano.ui;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The settings menu starts to slide away: the widget and the menu button take the closed state.
 */
final class SettingsMenuCloseListener implements SlidingMenu.OnCloseListener {
	final HomeScreen owner;

	SettingsMenuCloseListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onClose() {
		owner.settingsWidget.resetMenu();
		owner.menuButton.close();
	}
}
