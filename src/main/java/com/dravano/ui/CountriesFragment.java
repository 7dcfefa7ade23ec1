/*
 * Shows every country from CountryUtils as a sorted list, scrolls to the code passed in the
 * "country_code" argument, and reports a tapped country's code to the hosting activity. onAttach
 * must run before any tap, because it stores the activity as the CountrySelectListener that
 * onItemClick calls; the activity has to implement that interface. After a tap, or the back
 * button, the fragment leaves through the activity's back handling.
 */
package com.dravano.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.config3.CountryUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragment;

import java.util.Map;

public class CountriesFragment extends MirageFragment implements AdapterView.OnItemClickListener {
    private CountrySelectListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.countries_screen, container, false);
        ((TextView)v.findViewById(android.R.id.title)).setText(R.string.countries_screen_title);
        // One Country per map entry; the map's key is the code and its value the display name.
        final CountriesAdapter adapter = new CountriesAdapter(this, getActivity());
        Map<String, String> stringStringMap = CountryUtils.getCountryNames();
        for (String code : stringStringMap.keySet()) {
	        final Country country = new Country(this, code, stringStringMap.get(code));
            adapter.add(country);
        }
        // A null comparator sorts by natural order, which is Country.compareTo on the
        // diacritic-free sort key.
        adapter.sort(null);
        ListView list = (ListView)v.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        Bundle arguments = getArguments();
        // When the code is empty or missing, or matches no item, the list stays at position 0.
        String countryToScrollTo = arguments.getString("country_code");
        int selected = 0;
        // The label lets the break leave both the loop and the if at the first match, e.g. the
        // item at index 12 gives selected = 12.
        fetch: if (!TextUtils.isEmpty(countryToScrollTo)) {
            int count = adapter.getCount();
            for (int i = 0; i < count; ++i) {
                Country item = adapter.getItem(i);
                if (countryToScrollTo.equals(item.code)) {
                    selected = i;
                    break fetch;
                }
            }
        }
        list.setSelection(selected);
        final Button b = (Button)v.findViewById(R.id.back_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement
        // CountrySelectListener.
        listener = (CountrySelectListener)activity;
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        CountriesAdapter adapter = (CountriesAdapter)adapterView.getAdapter();
        final Country item = adapter.getItem(i);
        // The code is reported before going back, so the listener has it before the fragment is
        // left.
        listener.select(item.code);
        getActivity().onBackPressed();
    }
}
