/*
 * Runs on the UI thread after a failed leave: dismisses the action progress dialog and shows an
 * OK-only dialog with the leave failure message.
 */
package com.dravano.ui.group;

import com.dravano.ui.dialog.TwoButtonDialog;
import com.priberio.mirage.R;

final class LeaveGroupFailedRunnable implements Runnable {
	
	final EditGroupFragment fragment;
	
	LeaveGroupFailedRunnable(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		fragment.actionProgress.cancel();
		new TwoButtonDialog(fragment.getActivity(), R.string.contacts_screen_leave_group_failed_msg, R.string.ok, 0, null, null).show();
	}
}
