/*
 * Fetches the current user's profile on the ENQUEUE_PRIMARY route and wraps it in a
 * SingleObjectResponse. On success it holds the parsed user, and on failure the payload's userInfo
 * text; success is copied from the response in both cases. A response without a payload, or one
 * whose parsing throws, yields null.
 */
package com.dravano.api.request;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.SingleObjectResponse;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.EntityFactory;

import org.json.JSONObject;

public final class MeRequest extends BaseRequest {
	@Override
	public final BaseResult parseResponse(SafeJsonObject response) {
		return parseMe(response);
	}

	public MeRequest(ResultListener callback) {
		super(callback);

		// No parameters are added; the request goes out as soon as the listener is set.
		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "me";
	}

	private static SingleObjectResponse parseMe(SafeJsonObject jsonObject) {
		SingleObjectResponse result = null;
		if (jsonObject != null) {
			try {
				SafeJsonObject payload = jsonObject.optObject("payload");

				if (payload != null) {
					boolean success = jsonObject.getBoolean("success");

					if (success) {
						JSONObject jsContact = payload.toJson();
						Contact2 me = EntityFactory.createUser(jsContact);

						result = new SingleObjectResponse(me);
					} else {
						// error occurred
						result = new SingleObjectResponse(payload.optString("userInfo"));
					}

					result.success = success;
				}
			} catch (Exception e) {
				LogUtil.logError("GetMeRequest", e);
			}
		}
		return result;
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.ENQUEUE_PRIMARY;
	}
}
