/*
 * Application base class that sets the locale, chains a crash logger, and detects app upgrades at
 * startup. On create it registers for locale changes and reloads the locale before super.onCreate.
 * It then installs itself as the default uncaught-exception handler and keeps the previous handler
 * to pass crashes on to. It compares the versionCode stored in default preferences with the
 * running one and calls onVersionChanged on an upgrade. Resources are served through a lazily
 * created LocalizedResources wrapper.
 */
package com.priberio.mirage.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravano.config3.Analytics;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;
import com.priberio.mirage.localization.LocalizedResources;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Locale;

public class MirageApplication extends Application implements LocaleListener,
		UncaughtExceptionHandler {
	private UncaughtExceptionHandler defaultExceptionHandler;

	@Override
	public void onCreate() {
		LocalizationManager.addListener(this);
		LocalizationManager.reloadLocale(this);

		super.onCreate();

		// The previous default handler is captured before replacing it, so crashes still reach it
		// after being logged here.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A stored value of 0 means no version has been recorded yet.
		int oldVersion = prefs.getInt("versionCode", 0);
		int newVersion = Analytics.getVersionCode(this);

		AppSessionPrefs sessionPrefs;
		if (oldVersion == 0) {
			// no version code stored yet
			sessionPrefs = AppSessionPrefs.getInstance();
			long count = sessionPrefs.getEntranceCount();
			// A positive entrance count means the app already ran before versions were recorded,
			// so this counts as an upgrade from version 0.
			boolean freshlyInstalled = (count <= 0);

			// for previous install!
			if (!freshlyInstalled) {
				onVersionChanged(oldVersion, newVersion);
			}
			// With nothing stored, the current version is always written, both on a fresh install
			// and after a pre-tracking upgrade.
			prefs.edit().putInt("versionCode", newVersion).apply();
		} else if (oldVersion > 0 && oldVersion < newVersion) {
			// previously installed and new version is running!
			onVersionChanged(oldVersion, newVersion);
			// For example, stored 5 and running 7 calls onVersionChanged(5, 7) and then stores 7.
			// A stored version equal to or above the running one is left as is, with no call.
			prefs.edit().putInt("versionCode", newVersion).apply();
		}
	}

	@Override
	public void onTerminate() {
		LocalizationManager.removeListener(this);
		super.onTerminate();
	}

	/**
	 * No-op hook for subclasses. It runs inside onCreate, after super.onCreate and before the new
	 * version is saved.
	 */
	protected void onVersionChanged(int oldVersion, int newVersion) {
	}

	@Override
	public final void onLocaleChanged(Locale locale) {
		LocalizationManager.reloadLocale(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(MirageApplication.class.getSimpleName(), thread.getName(), ex);

		// With no earlier handler the crash is only logged and goes no further.
		if (defaultExceptionHandler != null) {
			defaultExceptionHandler.uncaughtException(thread, ex);
		}
	}

	private LocalizedResources resourceWrapper;

	@Override
	public Resources getResources() {
		if (resourceWrapper == null) {
			resourceWrapper = new LocalizedResources(super.getResources(), this);
		}
		return resourceWrapper;
	}
}
