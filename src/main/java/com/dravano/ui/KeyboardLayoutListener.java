package com.dravano.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the screen's height: while typing a text message, the cover follows the keyboard.
 */
final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final HomeScreen owner;
	final View val$root;
	private boolean keyboardShown;

	KeyboardLayoutListener(HomeScreen homeScreen, View root) {
		this.owner = homeScreen;
		this.val$root = root;
	}

	@Override
	public final void onGlobalLayout() {
		final Rect visible = new Rect();
		val$root.getWindowVisibleDisplayFrame(visible);
		final int fullHeight = val$root.getRootView().getHeight();
		// the keyboard takes more than a quarter of the screen
		final boolean shown = fullHeight - visible.height() > fullHeight / 4;
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (owner.textMode) {
				owner.updateInputVisibility(shown, owner.isAllMessagesShown());
			}
		}
	}
}
