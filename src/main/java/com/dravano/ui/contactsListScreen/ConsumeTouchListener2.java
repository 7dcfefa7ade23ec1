/*
 * Returns true for every touch event, marking it handled so the attached view's own touch handling
 * does not run.
 */
package com.dravano.ui.contactsListScreen;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener2 implements View.OnTouchListener {
	final ContactsListAdapter adapter;

	ConsumeTouchListener2(ContactsListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
