/*
 * Rebuilds the pinned order, counter and adapter on the UI thread from the list that updateMembers
 * stored.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class MembersUpdateTask extends SafeRunnable {
	
	final EditGroupFragment fragment;
	
	MembersUpdateTask(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void execute() {
		fragment.setupMembers(fragment.members);
	}
}
