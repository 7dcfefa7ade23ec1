/*
 * Dismisses the progress dialog shown for the member update; MembersFetchCallback posts it for
 * every result.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class FetchDoneTask extends SafeRunnable {
	
	final MembersFetchCallback callback;
	
	FetchDoneTask(MembersFetchCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void execute() {
		callback.fragment.photoProgress.cancel();
	}
}
