package com.priberio.mirage.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Receives com.priberio.mirage.intent.action.LOCALE_CHANGED, which LocalizationManager sends when
 * a chosen locale is applied, and saves the locale so the next start restores it.
 */
public final class LocaleChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String locale = intent.getStringExtra("locale");
		if (!TextUtils.isEmpty(locale)) {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.edit().putString("locale", locale).apply();
		}
	}
}
