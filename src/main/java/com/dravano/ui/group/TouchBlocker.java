/*
 * Returning true consumes every touch on the members header, so the list's row press handling does
 * not receive it.
 */
package com.dravano.ui.group;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {
	
	final EditGroupFragment fragment;
	
	TouchBlocker(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
