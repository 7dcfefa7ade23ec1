/*
 * Collects the app id, namespace, permissions and default audience through setters that return the
 * builder, so the calls can be chained. build hands the builder to FacebookConfig, which copies
 * the values held at that moment. applyDefaults fills only the values that are still null, so it
 * affects a config only if it is called before build. The app id and namespace get no default and
 * stay null if never set.
 */
package com.dravano.ui.social.fb;

import com.facebook.SessionDefaultAudience;

/**
 * Builds the Facebook settings the app configures FacebookManager with.
 */
public final class FacebookConfigBuilder {

	String appId;
	String namespace;
	FacebookPermission[] permissions;
	SessionDefaultAudience defaultAudience;

	public FacebookConfigBuilder setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public FacebookConfigBuilder setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public FacebookConfigBuilder setPermissions(FacebookPermission[] permissions) {
		this.permissions = permissions;
		return this;
	}

	public FacebookConfigBuilder setDefaultAudience(SessionDefaultAudience audience) {
		this.defaultAudience = audience;
		return this;
	}

	/** Fills what was left unset: public profile only, seen by friends. */
	public FacebookConfigBuilder applyDefaults() {
		// A permissions array set explicitly, even an empty one, is kept as it is.
		if (permissions == null) {
			permissions = new FacebookPermission[] {FacebookPermission.PUBLIC_PROFILE};
		}
		if (defaultAudience == null) {
			defaultAudience = SessionDefaultAudience.FRIENDS;
		}
		return this;
	}

	public FacebookConfig build() {
		return new FacebookConfig(this);
	}
}
