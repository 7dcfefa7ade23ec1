/*
 * A category that works as a single-choice list: it reads entries (labels) and entryValues from
 * XML, builds one RadioPreference per pair, and persists the chosen value under its own key. A
 * click on a child reaches onPreferenceChange, which turns it into setValue with that child's
 * entry value and returns false so the child does not toggle itself. updateChecked then checks the
 * children whose value matches and unchecks the rest. Setting entries or values rebuilds all
 * children, keeping the check on the one that matches the current value.
 */
package com.priberio.mirage.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class RadioPreferenceGroup extends PreferenceCategory
		implements android.preference.Preference.OnPreferenceChangeListener
{
	/**
	 * Positions matter: the constructor reads index 0 as entries and index 1 as entryValues.
	 */
	private static final int[] styleAttributes = { android.R.attr.entries,
		android.R.attr.entryValues };

	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private String value;
	/**
	 * Lets the first setValue check and persist even when the value equals the current one.
	 */
	private boolean hasValue;

	public RadioPreferenceGroup(final Context context)
	{
		this(context, null);
	}
	
	public RadioPreferenceGroup(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		final TypedArray array = context.obtainStyledAttributes(attrs, styleAttributes, 0, 0);
		// Each of the two attributes is read only when it is set. Children exist only once both
		// arrays are set.
		int count = array.getIndexCount();
		if (count > 0) {
			int id = array.getResourceId(0, 0);
			if (id != 0) {
				setEntries(getContext().getResources().getTextArray(id));
			}
			
			id = array.getResourceId(1, 0);
			if (id != 0) {
				setEntryValues(getContext().getResources().getTextArray(id));
			}
		}
		array.recycle();
	}

	public final void setEntries(final CharSequence[] entries)
	{
		this.entries = entries;
		rebuildPreferences();
	}
	
	public final void setEntryValues(final CharSequence[] entryValues)
	{
		this.entryValues = entryValues;
		rebuildPreferences();
	}
	
	@Override
	protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue)
	{
		// When restoring, the current value (null at first) is the fallback if nothing is
		// persisted.
		setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
	}

	public final void setValue(final CharSequence value)
	{
		// For example, setting "a" twice: the first call checks, persists and notifies; the second
		// does nothing.
		boolean dif = !TextUtils.equals(this.value, value);
		if (dif || !hasValue) {
			updateChecked(value);
			this.value = value.toString();
			hasValue = true;
			persistString(this.value);
			if (dif) {
				// Listeners are notified only on a real change, not when a first value equals the
				// old one.
				notifyChanged();
			}
		}
	}
	
	public final String getValue()
	{
		return value;
	}

	@Override
	public boolean addPreference(final android.preference.Preference preference)
	{
		// Makes the group every child's change listener, so child clicks reach onPreferenceChange.
		preference.setOnPreferenceChangeListener(this);
		return super.addPreference(preference);
	}
	
	@Override
	public boolean removePreference(final android.preference.Preference preference)
	{
		preference.setOnPreferenceChangeListener(null);
		return super.removePreference(preference);
	}
	
	@Override
	public boolean onPreferenceChange(final android.preference.Preference preference, final Object newValue)
	{
		// Children that are not radios change without interference.
		if (!(preference instanceof RadioPreference)) {
			return true;
		}
		RadioPreference radio = (RadioPreference) preference;
		Boolean boxValue = (Boolean) newValue;
		// Only a click that would check an unchecked radio selects it; a click on the checked
		// radio falls through to return false, so it stays checked.
		if (!radio.isChecked() && boxValue.booleanValue()) {
			int count = getPreferenceCount();
			CharSequence value = this.value;
			// Finds the clicked child's position; the entry value at the same index becomes the
			// new value, and if the child is not found the current value is kept.
			for(int i=0;i<count;i++) {
				if (radio == (RadioPreference) getPreference(i)) {
					value = entryValues[i];
				}
			}
			// callChangeListener gives the group's own listener a chance to reject the new value.
			if (callChangeListener(value)) {
				updateChecked(value);
				setValue(value);
			}
		}
		// False stops the child from changing its own state; checks change only through
		// updateChecked.
		return false;
	}
	
	private void rebuildPreferences()
	{
		removeAll();
		if (entries != null && entryValues != null) {
			Context context = getContext();
			// Items beyond the shorter array are dropped; for example, 3 entries and 2 values give
			// 2 radios.
			int len = Math.min(entryValues.length, entries.length);
			String key = getKey();
			for(int i=0;i<len;i++) {
				String entryValue = entryValues[i].toString();
				RadioPreference radio = new RadioPreference(context);
				radio.setPersistent(false);
				// Child keys are the group key plus the value, for example "theme.dark"; the
				// children are not persistent, so only the group stores the choice.
				radio.setKey(key + "." + entryValue);
				radio.setTitle(entries[i]);
				if (TextUtils.equals(this.value, entryValue)) {
					radio.setChecked(true);
				}
				// Goes through the overridden addPreference, so each child gets the group as its
				// listener.
				addPreference(radio);
			}
		}
	}
	
	private void updateChecked(final CharSequence value)
	{
		int count = getPreferenceCount();
		// Children are matched to entryValues by position, so the two must line up one to one.
		assert(count == entryValues.length);
		for(int i=0;i<count;i++) {
			RadioPreference pref = (RadioPreference) getPreference(i);
			if (TextUtils.equals(entryValues[i], value)) {
				pref.setChecked(true);
			} else {
				pref.setChecked(false);
			}
		}
	}
}
