package com.dravano.ui;

import com.dravano.api.request.ResultListener;
import com.dravano.net.response.PairResponse;
import com.dravano.session.AppSessionPrefs;

/**
 * The "YO" service user was looked up: it is asked for once, and a found user is taken on.
 */
final class YoUserResultListener implements ResultListener<PairResponse> {
	final HomeScreen owner;

	YoUserResultListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onResult(PairResponse response) {
		if (response != null && response.contact != null) {
			AppSessionPrefs.getInstance().markGetYoUser();
			owner.onServiceContactFound("YO", response.contact.getUsername(), response.contact.getUserId());
		}
	}
}
