package com.dravano.ui;

import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;

/**
 * The subscription to an invited contact went through: the widget reloads to show the contact.
 */
final class SubscribeResultListener implements ResultListener<StatusResponse> {
	final HomeScreen owner;

	SubscribeResultListener(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onResult(StatusResponse response) {
		if (response != null && response.success) {
			owner.postRefresh();
		}
	}
}
