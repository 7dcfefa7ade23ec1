/*
 * On OK in the validation dialog, removes the members the server flagged from the shown list and
 * redraws it.
 */
package com.dravano.ui.group;

import android.view.View;

final class MessageOkListener implements View.OnClickListener {
	
	final ShowMessageTask task;
	
	MessageOkListener(ShowMessageTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(View v) {
		task.fragment.members.removeAll(task.removedMembers);
		task.fragment.membersAdapter.notifyDataSetChanged();
	}
}
