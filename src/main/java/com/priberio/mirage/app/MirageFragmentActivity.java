/*
 * FragmentActivity counterpart of the plain base activity, with the same localization,
 * foreground-flag, certificate, tracking-session and screen-metrics wiring. It registers with
 * LocalizationManager on create and reapplies the locale before super.onCreate, on every resume
 * and on each locale change, and it unregisters on destroy. Unlike the other base classes,
 * onLocaleChanged here is not final, so subclasses may override it. getResources hands out a
 * LocalizedResources wrapper that is built once.
 */
package com.priberio.mirage.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dravano.analytics.TrackingHelper;
import com.dravano.application.GlobalContext;
import com.dravano.config3.ScreenMetrics;
import com.dravano.net.AuthCertStore;
import com.dravano.tracking.EventTracker;
import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;
import com.priberio.mirage.localization.LocalizedResources;

import java.util.Locale;

public class MirageFragmentActivity extends FragmentActivity implements
		LocaleListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The listener is registered and the locale applied ahead of super.onCreate, so the locale
		// is in place before the superclass creation work runs.
		LocalizationManager.addListener(this);
		LocalizationManager.applyToActivity(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Reapplying on resume catches a locale change made while this activity was not visible.
		LocalizationManager.applyToActivity(this);
		GlobalContext.setInForeground(true);
		AuthCertStore.getInstance().loadCertificates();
		super.onResume();
	}

	@Override
	protected void onPause() {
		GlobalContext.setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Tracking sessions open in onStart and close in onStop, after the superclass calls.
		EventTracker.getInstance().startSessionAll(this);

		TrackingHelper.init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventTracker.getInstance().endSessionAll();
	}

	@Override
	protected void onDestroy() {
		// This undoes the registration from onCreate, so the manager stops notifying a destroyed
		// activity.
		LocalizationManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ScreenMetrics.updateScreenMetrics(this);
	}

	@Override
	public void onLocaleChanged(Locale locale) {
		LocalizationManager.applyToActivity(this);
	}

	private LocalizedResources localeResources;

	@Override
	public Resources getResources() {
		// The wrapper is created on first use and then returned for the rest of the activity's
		// life.
		if (localeResources == null) {
			localeResources = new LocalizedResources(super.getResources(), this);
		}
		return localeResources;
	}
}
