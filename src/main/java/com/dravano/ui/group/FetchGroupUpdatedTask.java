/*
 * Closes the screen with a contact refresh once the group returned by a member update has been
 * saved.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class FetchGroupUpdatedTask extends SafeRunnable {
	
	final MembersFetchCallback callback;
	
	FetchGroupUpdatedTask(MembersFetchCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void execute() {
		callback.fragment.finishWithResult(true, false);	
	}
}
