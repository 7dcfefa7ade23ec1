/*
 * Handles the answer to the name and photo update, and sends the member update next when members
 * were also changed.
 */
package com.dravano.ui.group;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.ItemResponse;
import com.priberio.mirage.data.ContactRepository;

import java.io.File;

final class SaveGroupCallback implements ResultListener {
	
	final EditGroupFragment fragment;
	final String picturePath;
	final boolean photoChanged; 
	final boolean nameChanged;
	
	SaveGroupCallback(EditGroupFragment fragment, String picturePath, boolean photoChanged, boolean nameChanged) {
		this.fragment = fragment;
		this.picturePath = picturePath;
		this.photoChanged = photoChanged;
		this.nameChanged = nameChanged;
	}
	
	@Override
	public final void onResult(BaseResult result) {
		ItemResponse response = (ItemResponse)result;
		fragment.getActivity().runOnUiThread(new SaveDoneTask(this));
		if (response != null && response.item != null) {
			
			// On success, the picked picture file at picturePath is deleted and the returned group
			// is saved.
			if (picturePath != null) {
				new File(picturePath).delete();
			}
			
			ContactRepository.getInstance().saveGroup(response.item);
			fragment.profileView.onSaved();
			
			// With pending member changes, busy stays set and submitMemberRemoval sends them next.
			// Otherwise the screen closes, asking only for a photo refresh when the photo alone
			// changed and for a contact refresh in every other case.
			if (fragment.membersChanged) {
				fragment.submitMemberRemoval();
			} else {
				fragment.busy = false;
				if (photoChanged && !nameChanged) {
					fragment.finishWithResult(false, true);
				} else {
					fragment.finishWithResult(true, false);
				}
			}
		} else {
			// A failed or empty answer only clears busy, leaving the screen open.
			fragment.busy = false;
		}
	}
}
