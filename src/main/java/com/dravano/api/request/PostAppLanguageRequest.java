/*
 * Sends the app's locale to the me/settings endpoint and reports whether the server accepted it.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class PostAppLanguageRequest extends BaseRequest {
	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseAppLanguage(response);
	}

	public PostAppLanguageRequest(ResultListener<StatusResponse> callback, String localization) {
		super(callback);

		params.put("locale", localization);

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "me/settings";
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.GET;
	}

	/**
	 * Never returns null. A null response or a failed read of success gives StatusResponse(false),
	 * and only a true success gives StatusResponse(true).
	 */
	private static StatusResponse parseAppLanguage(SafeJsonObject response) {
		boolean success = false;
		if (response != null) {
			try {
				success = response.getBoolean("success");
			} catch (Exception e) {
				Log.e("PostAppLanguageRequest",
						"Error while trying to update server about app's language : " + e.getMessage(), e);
			}
		}
		return new StatusResponse(success);
	}
}
