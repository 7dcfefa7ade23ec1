/*
 * PreferenceActivity base that keeps its resources localized and refreshes its preference list
 * when the locale changes. Like the other base activities, it registers on create, applies the
 * locale before super.onCreate and on each resume, and unregisters on destroy. It toggles the
 * foreground flag but neither loads certificates nor opens tracking sessions. On a locale change
 * it reapplies the locale and then rebinds the list on the UI thread.
 */
package com.priberio.mirage.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.dravano.application.GlobalContext;
import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;
import com.priberio.mirage.localization.LocalizedResources;

import java.util.Locale;

public class MiragePreferenceActivity extends PreferenceActivity implements
		LocaleListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LocalizationManager.addListener(this);
		LocalizationManager.applyToActivity(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		LocalizationManager.applyToActivity(this);
		GlobalContext.setInForeground(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		GlobalContext.setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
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
		// The list update is posted to the UI thread because adapter and list changes must happen
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListAdapter adapter = getListAdapter();
				// A BaseAdapter can simply be told its data changed. Any other adapter is set
				// again, which forces the list to rebind its rows.
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				} else {
					setListAdapter(adapter);
				}
			}
		});
	}

	private LocalizedResources localeResources;

	@Override
	public Resources getResources() {
		if (localeResources == null) {
			// The wrapper is created lazily once, then reused for every later resource lookup.
			localeResources = new LocalizedResources(super.getResources(), this);
		}
		return localeResources;
	}
}
