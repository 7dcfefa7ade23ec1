/*
 * Asks a non-owner member to confirm leaving the group; the confirm button runs
 * LeaveGroupClickListener. Unlike the delete button, it does not check busy.
 */
package com.dravano.ui.group;

import android.view.View;

import com.dravano.ui.dialog.TwoButtonDialog;
import com.priberio.mirage.R;

final class LeaveGroupButtonListener implements View.OnClickListener {
	
	final EditGroupFragment fragment;
	
	LeaveGroupButtonListener(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		new TwoButtonDialog(fragment.getActivity(), R.string.edit_group_are_you_sure_leave_group, R.string.yes, R.string.cancel, new LeaveGroupClickListener(fragment), null).show();
	}
}
