// Stand-in for the plural-rules library's LocaleRules: the plural category of a quantity per language.
package com.plurals.locale.rules;

import java.util.Locale;

/**
 * The plural rules of one language. A category is a flag: other 0, zero 1, one 2, two 4, few 8,
 * many 16, the values the dictionary import stores for name.other, name.zero and so on.
 */
public final class LocaleRules {
	public static final int OTHER = 0;
	public static final int ZERO = 1;
	public static final int ONE = 2;
	public static final int TWO = 4;
	public static final int FEW = 8;
	public static final int MANY = 16;

	/** Languages grouped by the rule they follow; the rest use ONE for 1 and OTHER otherwise. */
	private static final String NO_PLURALS = "ja zh ko th vi id ms my lo km";
	private static final String ONE_FOR_ZERO_AND_ONE = "fr ff kab hy";
	private static final String EAST_SLAVIC = "ru uk be";
	private static final String WEST_SLAVIC = "cs sk";

	private final String language;

	private LocaleRules(String language) {
		this.language = language;
	}

	/**
	 * Returns the rules of the locale's language, or null when there is no locale.
	 */
	public static LocaleRules forLocale(Locale locale) {
		return (locale == null) ? null : new LocaleRules(locale.getLanguage());
	}

	/**
	 * Returns the category flag of the quantity.
	 */
	public int quantityIndex(int quantity) {
		int n = Math.abs(quantity);
		int mod10 = n % 10;
		int mod100 = n % 100;
		if (isIn(NO_PLURALS)) {
			return OTHER;
		}
		if (isIn(ONE_FOR_ZERO_AND_ONE)) {
			return (n <= 1) ? ONE : OTHER;
		}
		if (isIn(EAST_SLAVIC)) {
			if (mod10 == 1 && mod100 != 11) {
				return ONE;
			}
			return (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? FEW : MANY;
		}
		if ("pl".equals(language)) {
			if (n == 1) {
				return ONE;
			}
			return (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? FEW : MANY;
		}
		if (isIn(WEST_SLAVIC)) {
			return (n == 1) ? ONE : (n >= 2 && n <= 4) ? FEW : OTHER;
		}
		if ("ar".equals(language)) {
			if (n <= 2) {
				return (n == 0) ? ZERO : (n == 1) ? ONE : TWO;
			}
			return (mod100 >= 3 && mod100 <= 10) ? FEW : (mod100 >= 11) ? MANY : OTHER;
		}
		return (n == 1) ? ONE : OTHER;
	}

	private boolean isIn(String languages) {
		return (" " + languages + " ").contains(" " + language + " ");
	}
}
