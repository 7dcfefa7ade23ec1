/*
 * Parses locale strings and sorts locale arrays. Parsing maps an empty or null string to null and
 * hands anything else to Commons Lang. Sorting orders locales by the name each locale gives itself
 * in its own language.
 */
package com.priberio.locale;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

public final class LocaleUtil {
	private static Comparator<Locale> localeComparator;

	public static Locale parseLocale(String value) {
		return TextUtils.isEmpty(value) ? null : LocaleUtils.toLocale(value);
	}

	/**
	 * Sort locales by their display name.
	 */
	public static void sortLocales(Locale[] locales) {
		// The comparator is built lazily on the first sort and then reused by later calls.
		if (localeComparator == null) {
			localeComparator = new Comparator<Locale>() {
				@Override
				public int compare(Locale lc1, Locale lc2) {
					// Each side is named in its own language, so the order follows native names
					// rather than names in the device language.
					return lc1.getDisplayName(lc1).compareTo(
							lc2.getDisplayName(lc2));
				}
			};
		}
		Arrays.sort(locales, localeComparator);
	}
}
