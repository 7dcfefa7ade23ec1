/*
 * Handles the answer to the member update request. The progress dialog is dismissed on the UI
 * thread first. After that, a returned group is saved and the screen closed. Per-contact problems
 * become a dialog whose OK removes the flagged members, and other failures become toasts.
 */
package com.dravano.ui.group;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.ContactsResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;

import java.util.ArrayList;

final class MembersFetchCallback implements ResultListener {
	
	final EditGroupFragment fragment;
	
	MembersFetchCallback(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onResult(BaseResult result) {
		ContactsResponse response = (ContactsResponse)result;
		fragment.getActivity().runOnUiThread(new FetchDoneTask(this));

		if (response != null) {
			if (response.item != null) {
				ContactRepository.getInstance().saveGroup(response.item);
				fragment.getActivity().runOnUiThread(new FetchGroupUpdatedTask(this));
			} else {
				// busy is cleared on every path except a returned group, which closes the screen
				// instead.
				fragment.busy = false;
				int[] contactsOffsets = response.getOffsets();
				int[] contactsSizes = response.getSizes();
				int[] contactsIndexes = response.getIndexes();
				// Any non-empty offsets, sizes or indexes array means the server flagged specific
				// contacts. GroupMemberValidator turns these arrays into the message and the list
				// of members to drop.
				if ((contactsOffsets != null && contactsOffsets.length>0) 
						|| (contactsSizes != null && contactsSizes.length>0)
						|| (contactsIndexes != null && contactsIndexes.length>0)) {
					GroupMemberValidationResult validation = GroupMemberValidator.buildValidationResult(fragment.getResources(), response.getItems(), response.getContacts(), contactsOffsets, contactsSizes, contactsIndexes);
					String errorMessage = validation.message;
					ArrayList<Message3> membersToRemove = validation.members;
					fragment.getActivity().runOnUiThread(new ShowMessageTask(fragment, errorMessage, membersToRemove));
				} else {
					fragment.getActivity().runOnUiThread(new FetchErrorTask(this, response));
				}
			}
		} else {
			fragment.getActivity().runOnUiThread(new FetchFailedTask(this));
			fragment.busy = false;
		}
	}
}
