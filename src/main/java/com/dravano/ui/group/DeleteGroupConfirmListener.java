/*
 * Runs when deletion is confirmed: shows the action progress dialog and sends the delete request
 * for the group's path, with DeleteGroupCallback receiving the answer.
 */
package com.dravano.ui.group;

import android.view.View;

import com.dravano.api.request.DeleteGroupRequest;

final class DeleteGroupConfirmListener implements View.OnClickListener {
	
	final EditGroupFragment fragment;
	
	DeleteGroupConfirmListener(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.actionProgress.show();
		new DeleteGroupRequest(new DeleteGroupCallback(this), fragment.group.getPath());
	}
}
