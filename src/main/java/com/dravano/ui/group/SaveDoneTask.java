/*
 * Dismisses the photo progress dialog that tryUpdateGroup showed; SaveGroupCallback posts it for
 * every save result.
 */
package com.dravano.ui.group;

import com.dravano.ui.SafeRunnable;

final class SaveDoneTask extends SafeRunnable {
	
	final SaveGroupCallback callback;
	
	SaveDoneTask(SaveGroupCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void execute() {
		callback.fragment.photoProgress.cancel();
	}
}
