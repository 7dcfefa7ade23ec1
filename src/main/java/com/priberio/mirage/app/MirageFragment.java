/*
 * Support-library fragment that re-renders when the app locale changes. It registers with
 * LocalizationManager from create to destroy. On a change it reapplies the locale to its host
 * activity, then detaches and reattaches itself so its view is rebuilt with the new resources.
 */
package com.priberio.mirage.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization.LocalizationManager;

import java.util.Locale;

public class MirageFragment extends Fragment implements LocaleListener {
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

		// somehow refresh view!
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fts = fm.beginTransaction();
		// Detaching and reattaching in one transaction tears down and recreates the view without
		// removing the fragment. Committing with state loss allowed lets this happen even after
		// the host saved its state.
		fts.detach(this);
		fts.attach(this);
		fts.commitAllowingStateLoss();
	}
}
