package com.dravano.ui;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;
import com.dravano.session.AppSessionPrefs;

/**
 * The blocked users came in (the request stores them): they are fetched once.
 */
final class BlockedUsersResultListener implements ResultListener {
	final HomeScreen owner;

	BlockedUsersResultListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onResult(BaseResult result) {
		if (result != null && result.success) {
			AppSessionPrefs.getInstance().markBlockedUsersRetrieved();
		}
	}
}
