/*
 * Handles the answer to a leave request the same way DeleteGroupCallback handles deletion. The
 * action progress dialog is dismissed on the UI thread first. After that, either the group is
 * removed locally and the screen closed, or a failure dialog appears.
 */
package com.dravano.ui.group;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;
import com.dravano.ui.HomeScreen;

final class LeaveGroupCallback implements ResultListener {
	
	final LeaveGroupClickListener clickListener;
	
	LeaveGroupCallback(LeaveGroupClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public final void onResult(BaseResult result) {
		StatusResponse response = (StatusResponse)result;
		clickListener.fragment.getActivity().runOnUiThread(new LeaveGroupFailedTask(this));
		// A not-found error code also counts as success, and a null response counts as failure.
		if (response != null && (response.success || response.errorCode == GroupMemberValidator.notFoundCode)) {
			((HomeScreen)clickListener.fragment.getActivity()).removeGroup(clickListener.fragment.group);
			clickListener.fragment.finishWithResult(true, false);
		} else {
			clickListener.fragment.getActivity().runOnUiThread(new LeaveGroupFailedRunnable(clickListener.fragment));
		}
	}
}
