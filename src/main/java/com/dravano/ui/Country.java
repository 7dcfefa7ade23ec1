/*
 * Holds one country's code and display name, orders countries by a sort key with diacritics
 * removed, and shows the name as its text in list rows.
 */
package com.dravano.ui;

import com.dravano.util.text.StringUtils;

import java.text.Normalizer;

final class Country implements Comparable {
	final CountriesFragment owner;
	public final String code;
	public final String name;
	private final String sortKey;
	@Override
	public final int compareTo(final Object o) {
		final Country other = (Country)o;
		return StringUtils.compare(sortKey, other.sortKey);
	}

	public Country(final CountriesFragment owner, final String code, final String name) {
		this.owner = owner;
		this.code = code;
		this.name = name;
		// NFD splits accented letters into base letter plus combining marks, the regex drops the
		// marks, and the result is uppercased, e.g. "Åland Islands" becomes "ALAND ISLANDS" and
		// sorts with other A names.
		sortKey = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toUpperCase();
	}

	@Override
	public final String toString() {
		return name;
	}
}
