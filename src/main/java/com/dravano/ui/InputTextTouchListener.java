package com.dravano.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the text field brings up the keyboard for typing a text message; the field lies across
 * the preview, so a fling on it turns the effect as one on the preview does.
 */
final class InputTextTouchListener implements View.OnTouchListener {
	final HomeScreen owner;

	InputTextTouchListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		owner.gestureDetector2.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			owner.setupCamera();
		}
		return false;
	}
}
