/*
 * Framework PreferenceFragment that rebuilds itself when the app locale changes. It registers with
 * LocalizationManager from create to destroy. On a change it reapplies the locale to its host
 * activity and then detaches and reattaches itself, so the preference list is redrawn with new
 * strings.
 */
package com.priberio.mirage.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;

import java.util.Locale;

public class MiragePreferenceFragment extends PreferenceFragment implements
		LocaleListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LocalizationManager.addListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		LocalizationManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public final void onLocaleChanged(Locale locale) {
		LocalizationManager.applyToActivity(getActivity());

		// somehow refresh list!
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fts = fm.beginTransaction();
		// Detaching and then attaching in one transaction recreates the view. Committing with
		// state loss allowed keeps it working after the host's state is saved.
		fts.detach(this);
		fts.attach(this);
		fts.commitAllowingStateLoss();
	}
}
