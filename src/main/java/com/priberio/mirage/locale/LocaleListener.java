/*
 * Locale-change callback that also carries the ComponentCallbacks configuration and low-memory
 * methods.
 */
package com.priberio.mirage.locale;

import android.content.ComponentCallbacks;

import java.util.Locale;

public interface LocaleListener extends ComponentCallbacks {
	void onLocaleChanged(Locale locale);
}
