/*
 * Redraws the profile header on the UI thread; refreshProfile posts it when the screen closes and
 * on each scroll state change.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class RefreshProfileTask extends SafeRunnable {
	
	final EditGroupFragment fragment;
	
	RefreshProfileTask(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void execute() {
		fragment.profileView.refresh();
	}
}
