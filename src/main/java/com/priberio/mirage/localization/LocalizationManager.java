package com.priberio.mirage.localization;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dravano.config.ConfigurationManager;
import com.dravano.net.NetUtil;
import com.dravano.net.ServerUrls;
import com.priberio.locale.LocaleUtil;
import com.priberio.mirage.locale.LocaleListener;
import com.priberio.mirage.localization2.LocalizationHandler;
import com.priberio.mirage.provider.LocalesUris;
import com.priberio.mirage.provider.PluralsUris;
import com.priberio.mirage.provider.StringsUris;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

/**
 * Downloads locales' dictionaries, saves them on the internal database and
 * set the configuration locale.
 */
@SuppressWarnings("deprecation")
public final class LocalizationManager {
	
	/** Locales columns */
	private static final String[] entryColumns  = {
        "_id",
        "locale",
        "date",
        "url"
    };
	
	/** The listeners that will be notified on locale change */
	private static final List<LocaleListener> listeners = new ArrayList<LocaleListener>();

	
	/** The current locale in use */
	private static Locale currentLocale;

	/** The application's context */
    private Context context;
    
    /** The label of the option "Spanish (US)" */
    private final String spanishUs = "es_US";
    
    /** The label of the option "Spanish (MX)" */
    private final String spanishMx = "es_MX";
    
    
    /** The shared preferences*/
    private SharedPreferences preferences;
    
    /** The timestamp of the last update */
    private long lastUpdate;
    
    /** How long local dictionaries are valid. */
    private long lifetime;
    
    /** The SAX parser factory */
    private SAXParserFactory saxParserFactory;
    
    /** The SAX parser implementation */
    private SAXParser saxParser;
    
    /**
     * The location of localization index. If it has a relative path, it is
     * relative to CDN.
     */
    protected String indexUrl;

    
    /**
     * Creates a new manager.
     * 
     * @param context
     *            The current context
     */
    public LocalizationManager(Context context) {
    	Context applicationContext = context.getApplicationContext();
    	this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        lastUpdate = preferences.getLong("locale.date", 0);
        // The lifetime is configured in seconds
        long lifeTimeFromServer = ConfigurationManager.getInstance().getLong("Localization.LocalizationDictionaryLifetime", 0L);
        lifetime = lifeTimeFromServer * 1000L; 
        String indexPath = ConfigurationManager.getInstance().getString("Localization.LocalizationIndexURL");
        indexUrl = ServerUrls.cdnUrl + indexPath ;
        
    }

    /**
     * Adds a listener. The listener will be notified whenever the locale is
     * changed.
     * 
     * @param listener
     *            The listener to add
     */
    public static void addListener(LocaleListener listener) {
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }
    
	/**
	 * Removes a listener.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public static void removeListener(LocaleListener listener) {
		listeners.remove(listener);
	}
    
    
	/**
	 * Sets the language used by all activities at package levels.
	 * 
	 * @param context
	 *            The current context
	 * @param locale
	 *           The locale to set
	 */
    public static void setLocale(Context context, Locale locale) {
		applyLocale(context, locale, true);
    }
    
    
    /**
     * Applies the locale to the application for all the activities
     * at package levels.
     * 
     * @param context
     *            The current context
     * @param locale
     *            The locale to apply; the default locale is set, if this is
     *            null
     * @param notify  
     * 			  True, to notify listeners when the locale changes;
     * 			  otherwise the locale is saved on the preferences
     */
    private static void applyLocale(Context context, Locale locale,
			boolean notify) {
		if (locale == null) {
			// Load the locale from system settings
			Configuration config = Resources.getSystem().getConfiguration();
			locale = config.locale;
		}
		// Sets that the locale was change and its new name
		boolean notifyLocale = false;
		String localeName = null;
		if (((currentLocale == null) || !currentLocale.equals(locale)) & notify) {
			// Locale has being changed
			notifyLocale = true;
			localeName = locale.toString();
		}
		currentLocale = locale;
		// Update all the resources used by the application
		updateResources(context, false);
		// Should we notify changes?
		if (notifyLocale) {
			// At this point localeName is not null
			for (LocaleListener listener : listeners) {
				listener.onLocaleChanged(locale);
			}
			Intent localeChanged = new Intent(
					"com.priberio.mirage.intent.action.LOCALE_CHANGED");
			localeChanged.putExtra("locale", localeName);
			localeChanged.setPackage(context.getPackageName());
			context.sendBroadcast(localeChanged);
		} else {
			// Needs to be saved manually the locale?
			String key = "locale";
			String localeString = locale.toString();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context
							.getApplicationContext());
			String old = pref.getString(key, null);
			// There wasn't previous locale or has changed
			if ((old == null) || !old.equals(localeString)) {
				// Save the locale on default configuration
				pref.edit().putString(key, localeString).apply();
			}
		}
	}
    
    
	/**
	 * Reloads the current locale on the package.
	 * 
	 * @param context
	 *            The current context
	 */
	public static void reloadLocale(Context context) {
		updateResources(context, false);
	}
    
    
        
    /**
     * Updates the resources for the current locale.
     * 
     * @param context
     *            The context
     * @param fromConfiguration
     *            True, to only update the configuration of the resources
     */
    private static void updateResources(Context context,
			boolean fromConfiguration) {
    	// When applying to configuration
		if (!fromConfiguration) {
			// When no locale set, load the locale once
			if (currentLocale == null) {
				getLocale(context);
				return;
			}
			Locale.setDefault(currentLocale);
		}
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = currentLocale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
    
    
    /**
     * Applies the current locale to the activity and all its views.
     * 
     * @param activity
     *            The activity to update
     */
    public static void applyToActivity(Activity activity) {
        updateResources(activity, false);
        applyToView(activity.getWindow().getDecorView());
    }

    
    
    /**
     * Propagates the locale through all views.
     * 
     * @param view	
     * 	  			The root view
     */
    private static void applyToView(View view) {
        if (view != null) {
            Context context = view.getContext();
            updateResources(context, true);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = group.getChildAt(i);
                    if (context != child.getContext() || child instanceof ViewGroup) {
                        applyToView(child);
                    }
                }
            }
        }
    }
    
    
    /**
	 * Updates all the locale's dictionaries from the index. Only download the
	 * dictionaries that are out of date according to index file and the last
	 * update time.
	 * 
	 * @throws IOException
	 */
	public final void update() throws IOException {
		// Locales will be valid during certain time
		if (System.currentTimeMillis() >= (lastUpdate + lifetime)) {
			List<LocalizationEntry> entries = parseIndex(indexUrl);
			// Nothing to do when the index could not be read
			if (entries == null) {
				return;
			}
			Set<LocalizationEntry> set = new TreeSet<LocalizationEntry>();
			Set<LocalizationEntry> insert = new TreeSet<LocalizationEntry>();
			Set<LocalizationEntry> delete = new TreeSet<LocalizationEntry>();
			Set<LocalizationEntry> update = new TreeSet<LocalizationEntry>();
			List<LocalizationEntry> localEntries = queryEntries(null);
			if (localEntries != null) {
				set.addAll(localEntries);
			}
			// Get the ones which are not registered
			for (LocalizationEntry entry : entries) {
				if (!set.contains(entry)) {
					insert.add(entry);
				}
			}
			// Get the ones that are registered but are no longer in the index
			for (LocalizationEntry entry : set) {
				if (!entries.contains(entry)) {
					delete.add(entry);
				}
			}
			update.addAll(entries);
			update.removeAll(insert);
			update.removeAll(delete);
			ContentValues values = new ContentValues();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (LocalizationEntry entry : delete) {
				// Delete the strings registered
				Uri uri = Uri.withAppendedPath(StringsUris.CONTENT_URI, entry.getLocale()
						.toString());
				operations.add(ContentProviderOperation.newDelete(uri).build());
				// Delete the plurals registered
				uri = Uri.withAppendedPath(PluralsUris.CONTENT_URI, entry.getLocale()
						.toString());
				operations.add(ContentProviderOperation.newDelete(uri).build());
				// Delete the locale from the table
				uri = ContentUris.withAppendedId(LocalesUris.CONTENT_URI,
						entry.getId());
				operations.add(ContentProviderOperation.newDelete(uri).build());
			}
			for (LocalizationEntry entry : insert) {
				values.clear();
				// This values will be saved only on databases
				values.put("locale", entry.getLocale().toString());
				values.put("date", entry.getDate());
				values.put("url", entry.getUrl());
				Uri uri = LocalesUris.CONTENT_URI;
				ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
						.newInsert(uri);
				operationBuilder.withValues(values);
				operations.add(operationBuilder.build());
			}
			for (LocalizationEntry entry : update) {
				values.clear();
				// This values will be saved only on databases
				values.put("locale", entry.getLocale().toString());
				values.put("date", entry.getDate());
				values.put("url", entry.getUrl());
				Uri uri = Uri.withAppendedPath(LocalesUris.CONTENT_URI, entry
						.getLocale().toString());
				// Update the database information for this locale
				ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
						.newUpdate(uri);
				operationBuilder.withValues(values);
				operations.add(operationBuilder.build());
			}
			// Apply changes on the provider
			ContentResolver resolver = context.getContentResolver();
			try {
				resolver.applyBatch("com.priberio.mirage.res", operations);
			} catch (RemoteException exception) {
				throw new SQLException("apply batch");
			} catch (OperationApplicationException exception) {
				throw new SQLException("apply batch");
			}
			// Update the timestamp
			lastUpdate = System.currentTimeMillis();
			preferences.edit().putLong("locale.date", lastUpdate).apply();
			// At this point we have to update the selected locale
			updateEntry(entries, getLocale(context));
		}
	}
    
    
    
    /**
	 * Returns the locale that is being used on mirage. When there was no locale
	 * set on the context, it loads from the default configuration loaded the
	 * last time and it is set until {@link #setLocale} is called.
	 * 
	 * @param context
	 *            The current context
	 * @return the locale that is being used on mirage
	 */
	public static Locale getLocale(Context context) {
		if (currentLocale == null) {
			// Load the locale from preferences once
			String key = "locale";
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context
							.getApplicationContext());
			String localeString = pref.getString(key, null);
			applyLocale(context, LocaleUtil.parseLocale(localeString), false);
		}
		return currentLocale;
	}
    
    
    
    /**
     * Parses the given URL as index file and decodes its content into locale
     * entries.
     * 
     * @param location
     *            The URL location
     * @return The list of entries decoded or null, if nothing was downloaded
     *         or null input
     * @throws IOException
     *             When there is a communication error
     */
    private List<LocalizationEntry> parseIndex(String location) throws IOException {
        List<LocalizationEntry> entries = null;
        if (location != null) {
            byte[] bytes = NetUtil.fetchBytes(location);
            if (bytes != null) {
                // SAX does not recognize XML header without result
                final int headerLength = 15;
                try {
                    if (bytes.length >= headerLength) {
                        entries = new ArrayList<LocalizationEntry>();
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        // Create the parser, only once and reuse every time
                        if (saxParser == null) {
                            if (saxParserFactory == null) {
                                saxParserFactory = SAXParserFactory.newInstance();
                            }
                            saxParser = saxParserFactory.newSAXParser();
                        }
                        // And parse the index file
                        saxParser.parse(bais, new LocalizationHandler(entries));
                    }
                } catch (ParserConfigurationException exception) {
                    throw new IOException(exception.getMessage());
                } catch (SAXException exception) {
                    throw new IOException(exception.getMessage());
                }
            }
        }
        return entries;
    }
    
    
    /**
     * Imports the Locale specified to the corresponding table in the DB and
     * download the URLs for every locale.
     * 
     * @param entry
     *            The locale to import the dictionaries
     * @throws IOException
     *             When connectivity is unreachable or cannot download the URLs
     */
    private void importEntry(LocalizationEntry entry) throws IOException {
        if (entry != null) {
            byte[] bytes = NetUtil.fetchBytes(entry.getUrl());
            if ((bytes != null) && (bytes.length != 0)) {
                String key = entry.getLocale().toString();
                // Delete the current values for that locale
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.withAppendedPath(StringsUris.CONTENT_URI, key);
                resolver.delete(uri, null, null);
                uri = Uri.withAppendedPath(PluralsUris.CONTENT_URI, key);
                resolver.delete(uri, null, null);
                importCsv(entry, bytes);
                // Update the date on the locale
                entry.setDate(System.currentTimeMillis());
                ContentValues values = new ContentValues();
                values.put("date", entry.getDate());
                uri = Uri.withAppendedPath(LocalesUris.CONTENT_URI, key);
                resolver.update(uri, values, null, null);
            }
        }
    }
    
    
    /**
     * Inserts all the plurals and strings into the database from a
     * file contained in a ZIP file.
     * 
     * @param entry  
     * 			  The entry with the information
     * @param bytes
     *            The byte array with the file content
     * @throws IOException
     *             when there is communication error
     */
    private void importCsv(LocalizationEntry entry, byte[] bytes) throws IOException {
        // Locale only as String
        String localeString = entry.getLocale().toString();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ZipInputStream zis = new ZipInputStream(bais);
        // Only the first entry of the ZIP is read
        zis.getNextEntry();
        InputStreamReader inputStreamReader = new InputStreamReader(zis, Charset.defaultCharset());
        Resources resources = context.getResources();
        List<ContentValues> strings = new ArrayList<ContentValues>();
        List<ContentValues> plurals = new ArrayList<ContentValues>();
        CSVParser parser = CSVFormat.DEFAULT.parse(inputStreamReader);
        // Get the package name
        String packageName = context.getPackageName();
        for (CSVRecord record : parser.getRecords()) {
            if (record.size() > 1) {
                String key = record.get(0).trim();
                if (!TextUtils.isEmpty(key)) {
                    String value = record.get(1);
                    if (!TextUtils.isEmpty(value)) {
                        // Replace to Android's format
                        value = value.replace("\\n\\r", "\\n").replace("%@", "%s");
                        // Replace the escaped character, like \n
                        value = StringEscapeUtils.unescapeJava(value);
                    }
                    // Plural quantity flags: other 0, zero 1, one 2, two 4, few 8, many 16
                    int quantity = -1;
                    if (key.endsWith(".few")) {
                        quantity = 8;
                        key = key.substring(0, key.indexOf(".few"));
                    } else if (key.endsWith(".many")) {
                        quantity = 16;
                        key = key.substring(0, key.indexOf(".many"));
                    } else if (key.endsWith(".one")) {
                        quantity = 2;
                        key = key.substring(0, key.indexOf(".one"));
                    } else if (key.endsWith(".other")) {
                        quantity = 0;
                        key = key.substring(0, key.indexOf(".other"));
                    } else if (key.endsWith(".two")) {
                        quantity = 4;
                        key = key.substring(0, key.indexOf(".two"));
                    } else if (key.endsWith(".zero")) {
                        quantity = 1;
                        key = key.substring(0, key.indexOf(".zero"));
                    }
                    ContentValues values;
                    if (quantity >= 0) {
                        // Gets the resource's id for the plurals
                        int resId = resources.getIdentifier(key, "plurals", packageName);
                        if (resId != 0) {
                            values = new ContentValues();
                            values.put("locale", localeString);
                            values.put("res_id", resId);
                            values.put("plural", value);
                            values.put("quantity", quantity);
                            plurals.add(values);
                        }
                    } else {
                        // Gets the resource's id for the string
                        int resId = resources.getIdentifier(key, "string", packageName);
                        if (resId != 0) {
                            values = new ContentValues();
                            values.put("locale", localeString);
                            values.put("res_id", resId);
                            values.put("string", value);
                            strings.add(values);
                        }
                    }
                }
            }
        }
        parser.close();
        ContentResolver resolver = context.getContentResolver();
        ContentValues[] valuesArray = strings.toArray(new ContentValues[strings.size()]);
        resolver.bulkInsert(StringsUris.CONTENT_URI, valuesArray);
        // Bulk insert the plurals too
        valuesArray = plurals.toArray(new ContentValues[plurals.size()]);
        resolver.bulkInsert(PluralsUris.CONTENT_URI, valuesArray);
    }
	
	/**
	 * Gets the locales information from the internal database. When there is no locale specify, It gets all the locales
	 * on the table.  
	 * 
	 * @param locale
	 *           The locale to search. When null, gets all.
	 * @return The list of locales or null if the query failed
	 */
	private List<LocalizationEntry> queryEntries(Locale locale) {
        List<LocalizationEntry> results = null;
        ContentResolver resolver = context.getContentResolver();
        // Gets only the select locale 
        Uri languages = LocalesUris.CONTENT_URI;
        if (locale != null) {
            languages = Uri.withAppendedPath(LocalesUris.CONTENT_URI, locale.toString());
        } 
        // Get all the locales in the table
        Cursor cursor = resolver.query(languages, entryColumns, null, null, null);
        if (cursor != null) {
            results = new ArrayList<LocalizationEntry>();
            if (cursor.moveToFirst()) {
                do {
                    LocalizationEntry entry = new LocalizationEntry();
                    final int idColumn = 0, localeColumn = 1, dateColumn = 2, urlColumn = 3;
                    entry.setId(cursor.getLong(idColumn));
                    String s = cursor.getString(localeColumn);
                    if (s != null) {
                        String language, country;
                        String[] parts = s.split("[-_]");
                        if (parts.length > 1) {
                            language = parts[0];
                            country = parts[1];
                            entry.setLocale(new Locale(language, country));
                        } else {
                            entry.setLocale(new Locale(parts[0]));
                        }
                    } else {
                        entry.setLocale(null);
                    }
                    entry.setDate(cursor.getLong(dateColumn));
                    entry.setUrl(cursor.getString(urlColumn));
                    results.add(entry);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return results;
    }
    
	/**
	 * Returns whether the entry timestamp expired according to the current
	 * timestamp and the lifetime of the dictionaries.
	 * 
	 * @param entry
	 *            The entry to test
	 * @return True if it expired
	 */
	private boolean isExpired(LocalizationEntry entry) {
		boolean expired = false;
		if (entry != null) {
			// Get the timestamp from the entry plus the lifetime
			long lastUpdate = entry.getDate() + lifetime;
			// Check the expiration of this dictionaries for the language
			expired = (System.currentTimeMillis() >= lastUpdate);
		}
		return expired;
	}

	/**
	 * Refreshes (download + import) a specific locale, but only when it is
	 * out-of-date.
	 * 
	 * @param locale
	 *            The locale to refresh
	 * @throws IOException
	 *             When there is no connectivity or failed CSV download
	 */
	public final void refreshLocale(Locale locale) throws IOException {
		List<LocalizationEntry> entries = queryEntries(locale);
		if (entries != null) {
			updateEntry(entries, locale);
		}
	}

	/**
	 * Updates an specific entry. When the entry is expired, downloads its
	 * data.
	 * 
	 * @param entries
	 *            The local entries
	 * @param locale
	 *            The entry key
	 * @throws IOException
	 *             When there is a communication error or the CSV cannot be
	 *             imported
	 */
	private void updateEntry(List<LocalizationEntry> entries, Locale locale)
			throws IOException {
		LocalizationEntry entry = findEntry(entries, locale);
		if (entry != null) {
			if (isExpired(entry)) {
				importEntry(entry);
				// Also refresh English, used as fallback
				if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
					entries = queryEntries(Locale.ENGLISH);
					LocalizationEntry english = findEntry(entries,
							Locale.ENGLISH);
					if (english != null) {
						if (isExpired(english)) {
							// Reimport the data
							importEntry(english);
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the entry from a specified locale. This finds by looking of the
	 * same language, and it favors getting the entry with the same country, but
	 * if not falls back to the first it finds.
	 * 
	 * @param entries
	 *            The entries to search
	 * @param locale
	 *            The key to find
	 * @return The entry found for the locale or null, if not exists
	 */
	private LocalizationEntry findEntry(List<LocalizationEntry> entries,
			Locale locale) {
		// We find the exact same key/locale
		for (LocalizationEntry entry : entries) {
			if (locale.equals(entry.getLocale())) {
				return entry;
			}
		}
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Then we find the same language and country, es_MX serving es_US
		String locale1 = language + "_" + country;
		for (LocalizationEntry entry : entries) {
			Locale l = entry.getLocale();
			String locale2 = l.getLanguage() + "_" + l.getCountry();
			if (locale1.equals(locale2)
					|| (locale1.equals(spanishUs) && locale2.equals(spanishMx))) {
				if (locale1.equals(spanishUs)) {
					applyLocale(context, entry.getLocale(), false);
				}
				return entry;
			}
		}
		// At least the same language
		for (LocalizationEntry entry : entries) {
			if (language.equals(entry.getLocale().getLanguage())) {
				return entry;
			}
		}
		return null;
	}

}
