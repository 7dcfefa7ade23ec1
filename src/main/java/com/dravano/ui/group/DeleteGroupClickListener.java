/*
 * Asks the owner to confirm deleting the group; the confirm button runs
 * DeleteGroupConfirmListener.
 */
package com.dravano.ui.group;

import android.view.View;

import com.dravano.ui.dialog.TwoButtonDialog;
import com.priberio.mirage.R;

final class DeleteGroupClickListener implements View.OnClickListener {
	
	final EditGroupFragment fragment;
	
	DeleteGroupClickListener(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// No dialog opens while busy is set, that is, while a save or member update request is
		// pending.
		if (!fragment.busy) {
			new TwoButtonDialog(fragment.getActivity(), R.string.edit_group_are_you_sure_delete_group, R.string.yes, R.string.cancel, new DeleteGroupConfirmListener(fragment), null).show();
		}
	}
}
