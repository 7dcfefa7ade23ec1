/*
 * Shows a short toast when a member update fails without per-contact details. The toast holds the
 * server's error text, or a generic error message when the response carries none.
 */
package com.dravano.ui.group;

import android.widget.Toast;

import com.dravano.net.response.ContactsResponse;
import com.dravano.ui.SafeRunnable;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

final class FetchErrorTask extends SafeRunnable {
	
	final MembersFetchCallback callback;
	final ContactsResponse response;
	
	FetchErrorTask(MembersFetchCallback callback, ContactsResponse response) {
		this.callback = callback;
		this.response = response;
	}

	@Override
	public final void execute() {
		CustomToast.create(callback.fragment.getActivity(), response.error == null ? callback.fragment.getText(R.string.error_occurred) : response.error, Toast.LENGTH_SHORT).show();
	}
}
