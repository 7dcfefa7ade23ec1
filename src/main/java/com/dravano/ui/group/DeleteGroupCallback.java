/*
 * Handles the server's answer to a group delete request. The action progress dialog is dismissed
 * on the UI thread for every answer. After that, either the group is removed and the screen
 * closed, or a failure dialog is shown.
 */
package com.dravano.ui.group;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;
import com.dravano.ui.HomeScreen;

final class DeleteGroupCallback implements ResultListener {
	
	final DeleteGroupConfirmListener confirmListener;
	
	DeleteGroupCallback(DeleteGroupConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@Override
	public final void onResult(BaseResult result) {
		StatusResponse response = (StatusResponse)result;
		confirmListener.fragment.getActivity().runOnUiThread(new DeleteGroupFailedTask(this));
		// A not-found error code counts as success, so a group the server no longer has is still
		// removed locally. A null response counts as failure.
		if (response != null && (response.success || response.errorCode == GroupMemberValidator.notFoundCode)) {
			((HomeScreen)confirmListener.fragment.getActivity()).removeGroup(confirmListener.fragment.group);
			confirmListener.fragment.finishWithResult(true, false);
		} else {
			confirmListener.fragment.getActivity().runOnUiThread(new DeleteGroupFailedRunnable(confirmListener.fragment));
		}
	}
}
