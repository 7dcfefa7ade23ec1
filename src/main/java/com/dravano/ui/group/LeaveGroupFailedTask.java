/*
 * Dismisses the action progress dialog; LeaveGroupCallback posts it for every leave result,
 * successful or not.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class LeaveGroupFailedTask extends SafeRunnable {
	
	final LeaveGroupCallback callback;
	
	LeaveGroupFailedTask(LeaveGroupCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void execute() {
		callback.clickListener.fragment.actionProgress.cancel();
	}
}
