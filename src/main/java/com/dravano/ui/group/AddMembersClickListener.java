/*
 * Opens the member picker for the group being edited, handing it a snapshot of the current members
 * as its starting selection.
 */
package com.dravano.ui.group;

import android.view.View;

import com.dravano.ui.ScreenNavigator;
import com.priberio.mirage.R;

import java.util.ArrayList;

final class AddMembersClickListener implements View.OnClickListener {
	
	final EditGroupFragment fragment;
	
	AddMembersClickListener(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// The picker gets a new copy in selectedMembers, so edits it makes there leave members
		// unchanged.
		fragment.selectedMembers = new ArrayList(fragment.members.size());
		fragment.selectedMembers.addAll(fragment.members);
		ScreenNavigator.openGroupFragment(fragment.getActivity(), fragment.group.getPath(), fragment.selectedMembers, null, null, R.id.camera_activity);
	}
}
