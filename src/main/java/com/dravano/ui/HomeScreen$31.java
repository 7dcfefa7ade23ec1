package com.dravano.ui;

import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;

/**
 * The subscription to an invited contact went through: the widget reloads to show the contact.
 */
final class HomeScreen$31 implements ResultListener<StatusResponse> {
	final HomeScreen owner;

	HomeScreen$31(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onResult(StatusResponse response) {
		if (response != null && response.success) {
			owner.postRefresh();
		}
	}
}
