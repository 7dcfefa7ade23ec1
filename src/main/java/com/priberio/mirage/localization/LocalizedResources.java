package com.priberio.mirage.localization;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.plurals.locale.rules.LocaleRules;
import com.priberio.locale.LocaleUtil;
import com.priberio.mirage.provider.StringsUris;
import com.priberio.mirage.provider.PluralsUris;

import java.util.Locale;

/**
 * Extension of Android resources - a resources getter which extracts
 * localized text from a content provider, falling back to the native Android
 * resources on misses.
 */
public final class LocalizedResources extends Resources {

	/** The columns to select for localized strings */
	private static final String[] STRING_PROJECTION = new String[] {
		"locale",
		"string",
	};

	/** The columns to select for localized plurals */
	private static final String[] PLURAL_PROJECTION = new String[] {
		"locale",
		"plural",
		"quantity"
	};

	/** Map of resource IDs to processed text to set for UI */
	private final SparseArray<CharSequence> textCache;

	/** Map of quantity resource IDs to processed text to set for UI */
	private final SparseArray<SparseArray<CharSequence>> quantityCache;

	/** Context used for content resolver calls */
	private Context context;

	/** Plurals delegate */
	private LocaleRules localeRules;

	/**
	 * Create a new instance of LocalizedResources
	 * @param original The original resources to delegate for fallbacks
	 * @param context The context used for content resolver calls
	 */
	public LocalizedResources(Resources original, Context context) {
		// The base Resources is built from the wrapped instance's assets, metrics and
		// configuration, so native lookups resolve the same way; the wrapped object itself is not
		// called afterwards.
		super(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration());

		this.textCache = new SparseArray<CharSequence>();
		this.quantityCache = new SparseArray<SparseArray<CharSequence>>();

		this.context = context;

		// Plural rules follow the configuration locale; updateConfiguration replaces them when
		// that locale changes.
		localeRules = LocaleRules.forLocale(getConfiguration().locale);
	}

	@Override
	public CharSequence getText(int id) {

		CharSequence text;

		// A cached value is returned without asking the provider again, so provider changes show
		// only after updateConfiguration clears the cache.
		final int i = textCache.indexOfKey(id);
		if (i >= 0) {
			//get the cached value
			text = textCache.valueAt(i);

		} else {
			//load value, using fallback to alternative resource
			text = super.getText(id);
			// Native text containing '<' is parsed as HTML before caching, so callers get styled
			// text rather than markup.
			if (TextUtils.indexOf(text, '<') >= 0) {
				text = Html.fromHtml(text.toString());
			}
			// Each successful step overwrites this entry, so the cache ends up holding the best
			// source found: user locale, then English, then native.
			textCache.put(id, text);

			//try to get text localized to English
			final CharSequence english = loadLocalizedText(
				id, Locale.ENGLISH);
			if (null != english) {
				//save the English value for this key as next fallback
				textCache.put(id, english);
				text = english;
			}
			
			//try to get text localized to user locale
			final Locale locale = LocalizationManager.getLocale(context);
			// This overload takes the locale from LocalizationManager, while getText(int,
			// CharSequence) uses the configuration locale. English is skipped so the provider is
			// not queried twice.
			if (!Locale.ENGLISH.equals(locale)) {
				final CharSequence localized = loadLocalizedText(
					id, locale);
				if (null != localized) {
					//save the non-English value for this key as next fallback
					textCache.put(id, localized);
					text = localized;
				}
			}
		}

		return text;
	}

	@Override
	public CharSequence getText(
			int id,
			CharSequence def) {

		CharSequence text;

		final int i = textCache.indexOfKey(id);
		if (i >= 0) {
			//get the cached value
			text = textCache.valueAt(i);

		} else {
			//load value, using given default as fallback
			text = super.getText(id, def);
			// Unlike getText(int), the native or default value is cached without HTML parsing.
			textCache.put(id, text);

			//try to get text localized to English
			final CharSequence english = loadLocalizedText(
				id, Locale.ENGLISH);
			if (null != english) {
				//save the English value for this key as next fallback
				textCache.put(id, english);
				text = english;
			}

			//try to get text localized to current default locale
			final Locale locale = getConfiguration().locale;
			if (!Locale.ENGLISH.equals(locale)) {
				final CharSequence localized = loadLocalizedText(
					id, locale);
				if (null != localized) {
					//save this text as fallback
					textCache.put(id, localized);
					text = localized;
				}
			}
		}

		return text;
	}

	@Override
	public CharSequence getQuantityText(int id, int quantity) {
		
		CharSequence text;

		// Cache slots are keyed by plural category, not by quantity, so all quantities in one
		// category share one cached text.
		final int pluralIndex = pluralCategoryIndex(quantity);

		final int i = quantityCache.indexOfKey(id);
		SparseArray<CharSequence> table;
		if (i >= 0) {
			//get the cached table
			table = quantityCache.valueAt(i);

		} else {
			//create and save new table
			table = new SparseArray<CharSequence>();
			// The empty table is stored before it is filled so later calls for other categories
			// reuse it.
			quantityCache.put(id, table);
		}

		final int j = table.indexOfKey(pluralIndex);
		if (j >= 0) {
			//get the cached value
			text = table.valueAt(j);

		} else {
			//load value, using fallback to alternative resource
			text = super.getQuantityText(id, quantity);
			table.put(pluralIndex, text);

			//try to get text localized to English
			final CharSequence english = loadLocalizedQuantityText(
				id, quantity, Locale.ENGLISH);
			if (null != english) {
				//save the English value for this key as next fallback
				table.put(pluralIndex, english);
				text = english;
			}
			
			//try to get text localized to current default locale
			final CharSequence localized = loadLocalizedQuantityText(
				id, quantity, null);
			if (null != localized) {
				//save the localized value for this key as next fallback
				table.put(pluralIndex, localized);
				text = localized;
			}
		}

		return text;
	}

	/**
	 * Load the localized text for the given resource ID
	 * @param Id The string resource ID
	 * @param locale The locale to extract translation for, or null for default locale
	 * @return The best matching translated text or null if no translation is found
	 */
	private CharSequence loadLocalizedText(int Id, Locale locale) {
		if (null == locale) {
			//specify the current default locale
			locale = getConfiguration().locale;
		}

		//query the locale from the content provider
		final String lc = locale.toString();
		final ContentResolver cr = context.getContentResolver();
		final Uri.Builder b = StringsUris.CONTENT_URI.buildUpon();
		// The URI is CONTENT_URI/<locale>/<id>, for example ".../en_US/2131230720". The locale
		// string is appended without encoding.
		b.appendEncodedPath(lc);
		ContentUris.appendId(b, Id);
		final Cursor c = cr.query(b.build(), STRING_PROJECTION, null, null, null);
		CharSequence v = null;
		if (null != c) {
			// Rows for other languages, and rows for the same language with a different region,
			// are ignored. An exact locale or language-plus-region match ends the scan. A
			// language-only row is kept but scanning continues, and the last such row wins.
			if (c.moveToFirst()) {
				//examine result strings
				final String lang = locale.getLanguage();
				final String region = locale.getCountry();
				do {
					final Locale loc = LocaleUtil.parseLocale(c.getString(0));
					final String lanf = loc.getLanguage();
					final String regionf = loc.getCountry();
					final String ff = c.getString(1);
					if (locale.equals(loc)) {
						//exact find
						v = ff;
						break;

					} else if (lang.equals(lanf)) {
						//only language found, let's see if region matches
						if (region.equals(regionf)) {
							//exact region found - good enough for a match
							v = ff;
							break;

						} else if (TextUtils.isEmpty(regionf)) {
							//set language-only result which is better than default region match
							v = ff;
						}
					}
				} while (c.moveToNext());
			}
			// The cursor is closed before any recursive getText call below.
			c.close();

			//process result
			if (null == v) {
				//didn't find anything - follow the resource reference if there is one
				final TypedValue tv = new TypedValue();
				// With resolveRefs false, a reference resource keeps TYPE_REFERENCE and its target
				// ID in data. That target's text is returned, and the tv.data != Id check stops
				// self recursion. A null cursor skips this path and returns null.
				getValue(Id, tv, false);
				if (TypedValue.TYPE_REFERENCE == tv.type && tv.resourceId == Id) {
					if (tv.data != Id) {
						int m = tv.data;
						return getText(m);
					}
				}

			} else if (v.length() > 0) {
				//looks like a link to other resource?
				if (v.length() > 8 && TextUtils.regionMatches(v, 0, "@string/", 0, 8)) {
					//specifies other string resource
					final int m = getIdentifier(
							v.subSequence(8, v.length()).toString(), "string", context.getPackageName());
					// A self reference returns null, so callers keep the English or native text.
					// An unknown name (m == 0) keeps the literal "@string/..." text.
					if (m == Id) {
						//an invalid reference - stop here
						return null;

					} else if (0 == m) {
						//failed to find the referenced ID - use the value as text
					} else {
						//else use the value retrieved using the recursive call
						v = getText(m);
					}

				} else if (TextUtils.indexOf(v, '<') >= 0) {
					//it certainly looks like an html - unescape it
					v = Html.fromHtml(v.toString());
				}
			}
		}

		// An empty provider value comes back as empty text, not null, so it overrides the fallback
		// in callers.
		return v;
	}

	/**
	 * Load the localized text for the given quantity resource ID
	 * @param id The string resource ID
	 * @param quantity The quantity to get the appropriate plural form for
	 * @param locale The locale to extract translation for, or null for default locale
	 * @return The best matching translated text or null if no translation is found
	 */
	private CharSequence loadLocalizedQuantityText(int id, int quantity, Locale locale) {
		if (null == locale) {
			//specify the current default locale
			locale = getConfiguration().locale;
		}

		//query the locale from the content provider
		final String lc = locale.toString();
		final ContentResolver cr = context.getContentResolver();
		final Uri.Builder b = PluralsUris.CONTENT_URI.buildUpon();
		b.appendEncodedPath(lc);
		// The URI is CONTENT_URI/<locale>/<category>/<id>. The category comes from the plural
		// rules of the locale being queried.
		final LocaleRules rules = LocaleRules.forLocale(locale);
		ContentUris.appendId(b, (null == rules) ? 0 : rules.quantityIndex(quantity));
		ContentUris.appendId(b, id);
		final Cursor c = cr.query(b.build(), PLURAL_PROJECTION, null, null, null);
		String v = null;
		if (null != c) {
			if (c.moveToFirst()) {
				//examine result strings
				final String lang = locale.getLanguage();
				final String region = locale.getCountry();
				do {
					final Locale loc = LocaleUtil.parseLocale(c.getString(0));
					final String lanf = loc.getLanguage();
					final String regionf = loc.getCountry();
					final String ff = c.getString(1);
					if (locale.equals(loc)) {
						//exact find
						v = ff;
						break;

					} else if (lang.equals(lanf)) {
						//only language found, let's see if region matches
						if (region.equals(regionf)) {
							//exact region found - good enough for a match
							v = ff;
							break;

						} else if (TextUtils.isEmpty(regionf)) {
							//set language-only result which is better than default region match
							v = ff;
						}
					}
				} while (c.moveToNext());
			}
			c.close();
			// Unlike loadLocalizedText, "@string/" links are not followed here. Empty strings are
			// returned as is and override the fallback.
			if (!TextUtils.isEmpty(v)) {
				//it looks like an html - unescape it
				if (TextUtils.indexOf(v, '<') >= 0) {
					//perform HTML standard unescaping
					return Html.fromHtml(v.toString());
				}
			}
		}

		return v;
	}

	/**
	 * Update configuration and invalidate the cached texts
	 * @param configuration The new configuration
	 * @param metrics The new display metrics
	 */
	@Override
	public void updateConfiguration(Configuration configuration, DisplayMetrics metrics) {
		// The Resources constructor calls updateConfiguration before these fields are assigned,
		// which is why the caches are null-checked.
		super.updateConfiguration(configuration, metrics);

		//invalidate cache
		if (null != textCache) {
			textCache.clear();
		}
		if (null != quantityCache) {
			quantityCache.clear();
		}

		//change plural delegate
		localeRules = LocaleRules.forLocale(configuration.locale);
	}

	/**
	 * Get the index of the plural category associated with the given quantity
	 * @param quantity The quantity
	 * @return The plural category index, or 0 if there is no plurals delegate
	 */
	private int pluralCategoryIndex(final int quantity) {
		// Without rules every quantity maps to index 0, sharing one cache slot and one provider
		// row.
		return (null == localeRules) ? 0 : localeRules.quantityIndex(quantity);
	}
	
	/**
	 * Only android:title given as a resource reference is applied, and the last one wins. A
	 * missing or literal title leaves the Preference title unchanged.
	 */
	public static void setTitleFromAttributes(Preference thiz, AttributeSet attrs) {
	    if (attrs == null) return;
	    final int count = attrs.getAttributeCount();
	    int titleId = 0;
	    for (int i = 0; i < count; i++) {
	        switch (attrs.getAttributeNameResource(i)) {
	        case android.R.attr.title:
	            titleId = attrs.getAttributeResourceValue(i, 0);
	            break;
	        }
	    }
	    if (titleId == 0) return;
	    thiz.setTitle(titleId);
	}

}
