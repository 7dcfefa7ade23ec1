/*
 * Runs when leaving is confirmed: shows the action progress dialog and sends the leave request for
 * the group's path, with LeaveGroupCallback receiving the answer.
 */
package com.dravano.ui.group;

import android.view.View;

import com.dravano.api.request.PostLeaveGroupRequest;

final class LeaveGroupClickListener implements View.OnClickListener {
	
	final EditGroupFragment fragment;
	
	LeaveGroupClickListener(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.actionProgress.show();
		new PostLeaveGroupRequest(new LeaveGroupCallback(this), fragment.group.getPath());
	}
}
