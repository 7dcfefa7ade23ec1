/*
 * Shows a single-choice list of app locales and switches the app language when the user picks one.
 * onCreate reads the locales from a content provider and fills the list. If none are stored, it
 * also refreshes them on a background thread and fills the list again on the UI thread. A pick is
 * applied off the UI thread through LocalizationManager. On success the list is updated and the
 * screen closed; on failure the previous locale is restored and an error dialog shown, and
 * dismissing that dialog also closes the screen. One loading dialog is shared by both background
 * jobs.
 */
package com.dravano.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.PostAppLanguageRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.log.LogUtil;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.SafeThread;
import com.dravano.ui.dialog.LoadingDialog;
import com.priberio.locale.LocaleUtil;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MiragePreferenceFragment;
import com.priberio.mirage.localization.LocalizationManager;
import com.priberio.mirage.preference.RadioPreferenceGroup;
import com.priberio.mirage.provider.LocalesUris;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LanguageFragment extends MiragePreferenceFragment implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {
	/**
	 * Single column, read back with getString(0) in loadSupportedLocales.
	 */
	private static final String[] localeProjection = new String[] { "locale" };
	
	LocalizationManager localeHelper;
	RadioPreferenceGroup localePreference;
	/**
	 * Built on the first failure and then reused; onDismiss compares against this reference to
	 * tell it apart from other dialogs.
	 */
	AlertDialog errorDialog;
	/**
	 * Created lazily by whichever of onCreate or onPreferenceChange needs it first, then shared;
	 * each background job cancels it in its finally block.
	 */
	LoadingDialog progressDialog;
	Runnable errorRunnable;

	// Lifecycle
	// ------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Prepare.
		addPreferencesFromResource(R.xml.prefs_language);
		final Activity activity = getActivity();
		this.localeHelper = new LocalizationManager(activity);
		// The cast requires the "locale" key in prefs_language to be a RadioPreferenceGroup.
		this.localePreference = (RadioPreferenceGroup)findPreference("locale");
		this.localePreference.setOnPreferenceChangeListener(this);
		
		// Load supported locales.
		final Set<Locale> supportedLocales = loadSupportedLocales();
		
		// Update the supported locales in the background if none are stored.
		if (true == supportedLocales.isEmpty()) {
			
			if (null == this.progressDialog) {
				this.progressDialog = new LoadingDialog(activity);
				this.progressDialog.setCancelBehavior(false, false);
			}
			
			this.progressDialog.show();
			
			// Refreshing the stored locales runs off the UI thread. The list is filled again only
			// if both update and the reload succeed, while the loading dialog is cancelled either
			// way.
			new SafeThread() {
				
				@Override
				public void execute() {
					
					try {
						
						LanguageFragment.this.localeHelper.update();
						
						// Reads into a new set, separate from the one passed to
						// populateLocalePreference below.
						final Set<Locale> supported = loadSupportedLocales();
						
						getActivity().runOnUiThread(new SafeRunnable() {
							
							@Override
							public void execute() {

								populateLocalePreference(supported);
								
							}
						});
						
					} catch (Exception e) {
						
						LogUtil.logError("LanguageFragment", e);
						
					} finally {
						
						LanguageFragment.this.progressDialog.cancel();
					}
				}
			}.start();
			
		}
		
		// Runs at once, without waiting for the background refresh. With an empty set,
		// populateLocalePreference adds the current locale, so until the refresh ends the list
		// shows only that entry.
		populateLocalePreference(supportedLocales);
	}
	
	// Locale
	// ------------------------------------------------------------------------
	
	Set<Locale> loadSupportedLocales() {
		
		// Stays empty when the query returns a null cursor or no rows; rows that parse to equal
		// locales collapse into one entry.
		final Set<Locale> supported = new HashSet<Locale>();
		
		Cursor locales = getActivity().getContentResolver().query(LocalesUris.CONTENT_URI, localeProjection, null, null, null);
		if (null != locales) {
			
			// moveToFirst is false on an empty cursor, so the do-while reads rows only when at
			// least one exists.
			if (locales.moveToFirst()) {
				do {
					supported.add(LocaleUtil.parseLocale(locales.getString(0)));
				} while (locales.moveToNext());
			}
			
			locales.close();
			
		}
		
		return supported;
		
	}
	
	/**
	 * Fills the radio group with the given locales, each labelled in its own language, and selects
	 * the one closest to the current app locale. When the set is empty it adds the current locale
	 * to the caller's set itself.
	 */
	private void populateLocalePreference(Set<Locale> supportedLocales) {
		
		// Get some info.
		Locale locale = LocalizationManager.getLocale(getActivity());
		String language = locale.getLanguage();
		String country = locale.getCountry();
		
		// Make sure the current locale is listed.
		if (true == supportedLocales.isEmpty()) {
			supportedLocales.add(locale);
		}
		
		final Locale supportedLocalesArray[] = supportedLocales.toArray(new Locale[supportedLocales.size()]);
		
		// Sort the locales for presentation.
		LocaleUtil.sortLocales(supportedLocalesArray);
		
		// Populate the UI.
		final CharSequence entryValues[] = new CharSequence[supportedLocalesArray.length];
		final CharSequence entries[] = new CharSequence[entryValues.length];
		
		// Default value.
		String desiredValue = locale.toString();
		// Selection order: an exact match, or the same language and country, wins and stops the
		// search. Otherwise a language-only locale of the same language is used, then the last
		// same-language locale seen, and last of all the current locale's own string, which may
		// not be among the entries.
		String approximateValue = null;
		boolean isMatchFound = false;
		
		for (int i = 0; i < entryValues.length; i++) {
			
			// Get the locale.
			final Locale chosenValue = supportedLocalesArray[i];
			final String chosenValueString = chosenValue.toString();
			final String chosenValueLanguage = chosenValue.getLanguage();
			final String chosenValueCountry = chosenValue.getCountry();
			
			// Populate the list.
			entryValues[i] = chosenValueString;
			// Each locale is named in its own language, e.g. German shows as "Deutsch".
			entries[i] = chosenValue.getDisplayName(chosenValue);
			
			// Attempt to match.
			if (false == isMatchFound) {
				
				// Example: current locale pt_BR with entries in the order [en, pt, pt_PT]. The
				// entry pt sets approximateValue to "pt", pt_PT then overwrites desiredValue, no
				// exact match is found, and the fallback below picks "pt". Without pt, pt_PT would
				// be chosen.
				if (locale.equals(chosenValue)) {
					
					// Exact match.
					desiredValue = chosenValueString;
					isMatchFound = true;
					
				} else if (true == language.equals(chosenValueLanguage)) {
					
					// Same language: use it unless a better match follows.
					desiredValue = chosenValueString;
					
					if (true == country.equals(chosenValueCountry)) {
						
						// Same language and country.
						isMatchFound = true;
						
					} else if (true == TextUtils.isEmpty(chosenValueCountry)) {
						
						// Remember the language-only locale as a fallback.
						approximateValue = chosenValueString;
						
					}
				}
			}
		}
		
		// A language-only locale is preferred over a same-language locale with a different
		// country.
		if (false == isMatchFound) {
			if (null != approximateValue) {
				desiredValue = approximateValue;
			}
		}
		
		// Set in the UI.
		this.localePreference.setEntryValues(entryValues);
		this.localePreference.setEntries(entries);
		this.localePreference.setDefaultValue(desiredValue);
		this.localePreference.setValue(desiredValue);
		
	}
	
	// Interface: OnPreferenceChangeListener
	// ------------------------------------------------------------------------
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Make sure we handle only the language preference.
		if (preference == this.localePreference) {
			
			// Read before anything changes, so the failure path can restore it.
			final String currentValue = this.localePreference.getValue();
			final String newValueString = newValue.toString();
			final Activity activity = getActivity();
			
			// Make sure to add an indicator that the operation is in progress.
			if (null == this.progressDialog) {
				this.progressDialog = new LoadingDialog(activity);
				this.progressDialog.setCancelBehavior(false, false);
			}
			
			this.progressDialog.show();
			
			// Refreshing and applying the locale run off the UI thread; the finally block cancels
			// the loading dialog on success and failure alike.
			new SafeThread() {
				
				@Override
				public void execute() {

					try {
						
						// Parse the locale.
						final Locale liveLocale = LocaleUtil.parseLocale(newValueString);
						
						// Refresh the app source.
						LanguageFragment.this.localeHelper.refreshLocale(liveLocale);
						
						// Apply the locale.
						LocalizationManager.setLocale(activity, liveLocale);
						
						// Update the UI.
						activity.runOnUiThread(new SafeRunnable() {
							
							// Posted to the UI thread because the preference and the back
							// navigation touch views.
							@Override
							public void execute() {

								// Save the value in the preference.
								LanguageFragment.this.localePreference.setValue(newValueString);
								
								// Go back.
								getActivity().onBackPressed();
								
							}
						});
						
						// Notify the server.
						new PostAppLanguageRequest(new ResultListener() {
							
							// The result of the language post is ignored.
							@Override
							public void onResult(BaseResult result) {
							}
						}, newValueString);
						
					} catch (Exception e) {
						
						LogUtil.logError("LanguageFragment", e);
						
						// Restore the previous locale.
						final Locale liveLocale = LocaleUtil.parseLocale(currentValue);
						// Reverts the app locale, since setLocale may already have run before the
						// exception.
						LocalizationManager.setLocale(activity, liveLocale);
						
						// Show an error message.
						if (null == LanguageFragment.this.errorRunnable) {
							
							// Created on the first failure and reused later, so it keeps the
							// previous value and activity captured at that first failure.
							LanguageFragment.this.errorRunnable = new SafeRunnable() {
								
								@Override
								public void execute() {
									
									// Reset.
									LanguageFragment.this.localePreference.setValue("");
									LanguageFragment.this.localePreference.setValue(currentValue);
									
									// Prepare the popup once.
									if (null == LanguageFragment.this.errorDialog) {
										AlertDialog.Builder builder;
										// The themed Builder constructor exists only from API
										// level 11, so older devices get the default dialog theme.
										if (Build.VERSION.SDK_INT < 11) {
											builder = new AlertDialog.Builder(activity);
										} else {
											builder = new AlertDialog.Builder(activity, R.style.Theme_Mirage_Dialog);
										}
										builder.setIcon(android.R.drawable.ic_dialog_alert);
										builder.setTitle(R.string.settings_screen_language);
										builder.setMessage(R.string.error_occurred);
										builder.setPositiveButton(R.string.ok, null);
										
										AlertDialog dialog = builder.create();
										// Dismissing the error dialog triggers onDismiss, which
										// leaves the screen.
										dialog.setOnDismissListener(LanguageFragment.this);
										LanguageFragment.this.errorDialog = dialog;
									}
									
									LanguageFragment.this.errorDialog.show();
									
								}
							};
						}
						
						activity.runOnUiThread(LanguageFragment.this.errorRunnable);
						
					} finally {
						
						// Remove loading indicator.
						LanguageFragment.this.progressDialog.cancel();
					}
				}
			}.start();
			
		}
		
		// Returning false stops the framework from storing newValue. The value is set only on the
		// UI thread after the locale has been applied.
		return false;
	}
	
	// Dialog
	// ------------------------------------------------------------------------
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// Only the error dialog closes the screen; other dialogs reported here are ignored.
		if (dialog == LanguageFragment.this.errorDialog) {
			getActivity().onBackPressed();
		}
		
		return;
	}
	
	// User interface
	// ------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		final Resources resources = getResources();
		
		// Expects the superclass view to hold a ListView with id android.R.id.list; the list gets
		// a 1-pixel coloured divider and a custom selector.
		ListView list = (ListView)view.findViewById(android.R.id.list);
		list.setDivider(new ColorDrawable(resources.getColor(R.color.login_screen_separator_color)));
		list.setDividerHeight(1);
		list.setSelector(resources.getDrawable(R.drawable.contact_list_theme_list_selector_holo_light));
		
		return view;
	}
	
}
