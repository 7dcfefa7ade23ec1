/*
 * Copies the builder's four values into final fields, so setters called on the builder afterwards
 * do not change a config already built. The permissions array is the same reference as the
 * builder's.
 */
package com.dravano.ui.social.fb;

import com.facebook.SessionDefaultAudience;

/**
 * The Facebook settings made by FacebookConfigBuilder.
 */
public final class FacebookConfig {

	public final String appId;
	public final String namespace;
	public final FacebookPermission[] permissions;
	public final SessionDefaultAudience defaultAudience;

	FacebookConfig(FacebookConfigBuilder builder) {
		appId = builder.appId;
		namespace = builder.namespace;
		permissions = builder.permissions;
		defaultAudience = builder.defaultAudience;
	}
}
