/*
 * Shows, on the UI thread, the validator's message about members the server rejected, in an
 * OK-only dialog. The task holds the list of those members until its OK listener removes them.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.priberio.mirage.R;

import java.util.ArrayList;

final class ShowMessageTask extends SafeRunnable {
	
	final EditGroupFragment fragment;
	final ArrayList removedMembers;
	final String message;
	
	ShowMessageTask(EditGroupFragment fragment, String message, ArrayList removedMembers) {
		this.fragment = fragment;
		this.message = message;
		this.removedMembers = removedMembers;
	}

	@Override
	public final void execute() {
		new TwoButtonDialog(fragment.getActivity(), message, R.string.ok, 0, new MessageOkListener(this), null).show();	
	}
}
