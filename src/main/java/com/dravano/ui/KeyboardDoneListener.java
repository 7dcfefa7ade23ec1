/*
 * Lets the soft keyboard's done or enter action close the keyboard through the owning HomeScreen.
 */
package com.dravano.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's done key puts the keyboard away.
 */
final class KeyboardDoneListener implements TextView.OnEditorActionListener {
	final HomeScreen owner;

	KeyboardDoneListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL also matches an enter key press. Returning true consumes the action.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			owner.hideKeyboard();
			return true;
		}
		return false;
	}
}
