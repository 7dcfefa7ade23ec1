/*
 * Dismisses the action progress dialog; DeleteGroupCallback posts it to the UI thread for every
 * delete result, success or not.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class DeleteGroupFailedTask extends SafeRunnable {
	
	final DeleteGroupCallback callback;
	
	DeleteGroupFailedTask(DeleteGroupCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void execute() {
		callback.confirmListener.fragment.actionProgress.cancel();
	}
}
