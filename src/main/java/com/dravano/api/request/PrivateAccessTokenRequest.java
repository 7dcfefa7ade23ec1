/*
 * Exchanges the user's phone number and code for OAuth tokens on the registration endpoint. On
 * success it sets the payload's user as the repository's self contact and writes the access token,
 * refresh token and expiry into AppSessionPrefs. It then wraps the token and this request in an
 * AccessTokenResult; otherwise the result carries the payload's error code. The request is sent
 * uncached and flagged as requiring a session.
 */
package com.dravano.api.request;

import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;

/**
 * Handles a request to obtain a private access token from the server.
 */
public final class PrivateAccessTokenRequest extends BaseRequest {
	@Override
	public final BaseResult parseResponse(SafeJsonObject response) {
		return parsePrivateAccessToken(response);
	}

	public PrivateAccessTokenRequest(ResultListener<AccessTokenResult> callback, String userPhone, String userHash) {
		super(callback);

		params.put("telephone", userPhone);
		params.put("code", userHash);
		String state = Analytics.buildState(GlobalContext.getInstance());
		params.put("state", state);

		// Must be set before execute, which reads it when handing the request to RequestManager.
		shouldCache = false;

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "registration/code?clientid=YOUR_CLIENT_ID";
	}

	private AccessTokenResult parsePrivateAccessToken(SafeJsonObject jsonObject) {
		AccessTokenResult accessTokenResult = null;
		if (jsonObject != null) {
			try {
				boolean success = jsonObject.getBoolean("success");
				SafeJsonObject payload = jsonObject.getObject("payload");
				if (success) {
					Contact2 me = EntityFactory.createUser(payload.toJson());
					// The self contact is set whenever success is true, even when oauth_info is
					// absent and the result then reports an error.
					ContactRepository.getInstance().setSelfContact(me);
				}
				SafeJsonObject tokensObject = jsonObject.optObject("oauth_info");

				if (success && tokensObject != null) {
					String accessToken = tokensObject.optString("access_token");
					if (accessToken != null) {
						AppSessionPrefs.getInstance().setAccessToken(accessToken);
					}

					String refreshToken = tokensObject.optString("refresh_token");
					if (refreshToken != null) {
						AppSessionPrefs.getInstance().setRefreshToken(refreshToken);
					}

					// expires_in is in seconds: 3600 gives 3,600,000 ms, and the stored expiry is
					// the current time plus that. A value of zero or less leaves the stored expiry
					// unchanged.
					long expiresInMillis = tokensObject.optLong("expires_in") * 1000L;
					if (expiresInMillis > 0) {
						AppSessionPrefs.getInstance()
						               .setAccessTokenExpiry(expiresInMillis + System.currentTimeMillis());
					}

					accessTokenResult = new AccessTokenResult(this, accessToken);

				} else {
					// error occurred
					int errorCode = payload.optInt("code");

					// This branch is also reached when success is true but oauth_info is missing,
					// in which case the code is read from the user payload.
					accessTokenResult = new AccessTokenResult(this, errorCode);
				}
			} catch (Exception e) {
				LogUtil.logError("GetPrivateAccessTokenRequest", e);
			}
		}

		return accessTokenResult;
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
