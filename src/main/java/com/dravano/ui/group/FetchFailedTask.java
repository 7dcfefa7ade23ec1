/*
 * Shows a short generic error toast when the member update brings back no response at all;
 * MembersFetchCallback posts it to the UI thread.
 */
package com.dravano.ui.group;

import android.widget.Toast;

import com.dravano.ui.SafeRunnable;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

final class FetchFailedTask extends SafeRunnable {
	
	final MembersFetchCallback callback;
	
	FetchFailedTask(MembersFetchCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void execute() {
		CustomToast.create(callback.fragment.getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
	}
}
