/*
 * Array adapter for the country list; each row's country_name text view shows the item's
 * toString(), which is the country name.
 */
package com.dravano.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priberio.mirage.R;

final class CountriesAdapter extends ArrayAdapter<Country> {
	final CountriesFragment fragment;


	public CountriesAdapter(final CountriesFragment fragment, final Context context) {
		super(context, R.layout.countries_list_item, R.id.country_name);
		this.fragment = fragment;
	}
}
