/*
 * Supplies the fixed rows of the settings list: six titled items at positions 0 to 5 and a version
 * row at 6 that cannot be selected. Rows are inflated with the owning fragment's inflater, and the
 * version row reads the fragment's appVersion, so the inflater must be set before the list is
 * drawn.
 */
package com.dravano.ui.settings;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;

final class SettingsAdapter extends BaseAdapter {
	
	final SettingsScreenFragment fragment;
	
	// Lifecycle
	// ------------------------------------------------------------------------
	
	SettingsAdapter(SettingsScreenFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	// Adapter
	// ------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		// Six items plus the version row; this count, isEnabled and getView must all agree that
		// the version row is at index 6.
		return 7;
	}
	
	@Override
	public Object getItem(int i) {
		// Rows carry no data object; callers work by position, which getItemId also returns as the
		// id.
		return null;
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public boolean isEnabled(int position) {
		
		// The version row is display only, so it cannot be selected or clicked.
		if (6 == position) {
			
			return false;
			
		}
		
		return super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		TextView titleView;
		
		if (6 == position) {
			
			view = this.fragment.inflater.inflate(R.layout.settings_version, null);
			
			// With no version known, the row keeps its layout but the version text is removed.
			if (true == TextUtils.isEmpty(this.fragment.appVersion)) {
				
				// Hide the version text.
				view.findViewById(R.id.version).setVisibility(View.GONE);
				
			} else {
				
				// Show a stylized version format.
				String versionText = this.fragment.getString(R.string.settings_screen_version_text);
				
				// Example: a template of the form "Version {version}" with appVersion "2.1" yields
				// "Version 2.1".
				versionText = StringUtils.replaceAll(versionText,
						new StringPair("{version}", this.fragment.appVersion));
				
				((TextView)view.findViewById(R.id.version)).setText(versionText);
			}
			
		} else {
			
			view = this.fragment.inflater.inflate(R.layout.settings_item, null);
			titleView = (TextView)view.findViewById(android.R.id.title);
			
			// No default case: a position not listed keeps the title text from the layout.
			switch (position) {
			case 0:
				titleView.setText(R.string.settings_screen_about);
				break;
			case 1:
				titleView.setText(R.string.settings_screen_how_to_use);
				break;
			case 2:
				titleView.setText(R.string.settings_screen_terms_of_use);
				break;
			case 3:
				titleView.setText(R.string.settings_screen_privacy);
				break;
			case 4:
				titleView.setText(R.string.settings_screen_language);
				break;
			case 5:
				titleView.setText(R.string.settings_screen_contact_us);
				break;
			}
		}
		
		return view;
	}
	
}
