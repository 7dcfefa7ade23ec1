/*
 * Sends the advertising id to the server on the GET route and reports a StatusResponse. It is true
 * when optBoolean reads success as true, and an error status otherwise or for a null response.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class PostAdvertisingIdRequest extends BaseRequest {
	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseAdvertisingId(response);
	}

	public PostAdvertisingIdRequest(ResultListener<StatusResponse> callback, String advertisingId) {
		super(callback);
		params.put("advertising_id", advertisingId);

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "me/advertising_ids";
	}

	@Override
	protected final int getMethod() {
		// execute sends GET and POST alike through RequestManager.get.
		return RequestMethod.GET;
	}

	private static StatusResponse parseAdvertisingId(SafeJsonObject jsonObject) {
		StatusResponse response = null;
		if (jsonObject != null) {
			try {
				boolean success = jsonObject.optBoolean("success");
				if (success) {
					response = new StatusResponse(true);
				} else {
					response = new StatusResponse("error");
				}
			} catch (Exception e) {
				// On a parse exception the response stays null, and the exception itself is not
				// logged.
				Log.e("PostAdvertisingIdRequest", "parsing failed");
			}
		} else {
			response = new StatusResponse("error");
		}
		return response;
	}
}
