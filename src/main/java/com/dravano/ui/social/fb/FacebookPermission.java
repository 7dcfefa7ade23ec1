package com.dravano.ui.social.fb;

/**
 * Facebook permissions the app asks for.
 */
public enum FacebookPermission {
	PUBLIC_PROFILE,
	READ_STREAM,
	PUBLISH_ACTION
}
