package com.dravano.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the text field brings up the keyboard for typing a text message.
 */
final class HomeScreen$30 implements View.OnTouchListener {
	final HomeScreen owner;

	HomeScreen$30(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			owner.setupCamera();
		}
		return false;
	}
}
