/*
 * Base activity that keeps its resources in the app's chosen locale and ties shared app state to
 * its lifecycle. It registers with LocalizationManager on create and unregisters on destroy. It
 * reapplies the locale on create, on each resume and on each locale-change callback. Resume and
 * pause toggle the global foreground flag. Start and stop open and close tracking sessions, and
 * configuration changes refresh the stored screen metrics.
 */
package com.priberio.mirage.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.dravano.analytics.TrackingHelper;
import com.dravano.application.GlobalContext;
import com.dravano.config3.ScreenMetrics;
import com.dravano.net.AuthCertStore;
import com.dravano.tracking.EventTracker;
import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;
import com.priberio.mirage.localization.LocalizedResources;

import java.util.Locale;

public class MirageActivity extends Activity implements LocaleListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The listener is registered and the locale applied before super.onCreate, so the locale
		// is in place before the framework's creation work runs.
		LocalizationManager.addListener(this);
		LocalizationManager.applyToActivity(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Reapplying on every resume picks up a locale changed while this activity sat in the
		// background.
		LocalizationManager.applyToActivity(this);
		GlobalContext.setInForeground(true);
		// Certificates are reloaded on each resume, before the superclass resume runs.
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
		// This balances the addListener in onCreate, so the manager stops calling a destroyed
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
	public final void onLocaleChanged(Locale locale) {
		LocalizationManager.applyToActivity(this);
	}

	private LocalizedResources resourceWrapper;

	@Override
	public Resources getResources() {
		// The wrapper is built once per activity around the base resources, and every later
		// getResources call returns that same instance.
		if (resourceWrapper == null) {
			resourceWrapper = new LocalizedResources(super.getResources(), this);
		}
		return resourceWrapper;
	}
}
