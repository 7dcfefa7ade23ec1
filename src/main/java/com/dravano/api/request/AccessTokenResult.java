package com.dravano.api.request;

/**
 * Wraps a private access token result and the original request.
 */
public final class AccessTokenResult extends BaseResult {
	final PrivateAccessTokenRequest request;

	public final String accessToken;

	/**
	 * Error code for failed private access token.
	 */
	public int errorCode;

	/**
	 * Success form. errorCode keeps its default of 0.
	 */
	public AccessTokenResult(PrivateAccessTokenRequest sender,
	                  String token) {
		request = sender;
		accessToken = token;
	}

	/**
	 * Failure form. accessToken is null, so callers can tell the two cases apart by checking the
	 * token.
	 */
	public AccessTokenResult(PrivateAccessTokenRequest sender, int error) {
		request = sender;
		accessToken = null;
		errorCode = error;
		super.errorCode = error;
	}
}
