/*
 * Runs on the UI thread after a failed delete: dismisses the action progress dialog and shows an
 * OK-only dialog with the delete failure message.
 */
package com.dravano.ui.group;

import com.dravano.ui.dialog.TwoButtonDialog;
import com.priberio.mirage.R;

final class DeleteGroupFailedRunnable implements Runnable {
	
	final EditGroupFragment fragment;
	
	DeleteGroupFailedRunnable(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		fragment.actionProgress.cancel();
		new TwoButtonDialog(fragment.getActivity(), R.string.contacts_screen_delete_group_failed_msg, com.priberio.mirage.R.string.ok, 0, null, null).show();
	}
}
