/*
 * Starts registration by sending the country code, phone number and an analytics state string to
 * the registration endpoint, uncached and flagged as requiring a session.
 */
package com.dravano.api.request;

import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

/**
 * A request to start up the registration process.
 */
public final class RegistrationRequest extends BaseRequest {
	@Override
	public final BaseResult parseResponse(SafeJsonObject response) {
		StatusResponse status = null;

		// Only a true success yields a result; a false success and a null response both pass null
		// to the listener.
		if (response != null) {
			if (response.getBoolean("success")) {
				status = new StatusResponse(true);
			}
		}

		return status;
	}

	public RegistrationRequest(ResultListener<StatusResponse> callback, String phoneNumber, String countryCode) {
		super(callback);

		params.put("cc", countryCode);
		params.put("telephone", phoneNumber);
		String state = Analytics.buildState(GlobalContext.getInstance());
		params.put("state", state);

		// Set before execute, so the uncached flag is what RequestManager receives.
		shouldCache = false;

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "registration?clientid=YOUR_CLIENT_ID";
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.GET;
	}

	@Override
	protected final boolean requiresSession() {
		return true;
	}
}
