package com.priberio.mirage.localization;

import java.util.Locale;

/**
 * An entry of the localization index: a locale and the URL of its dictionary.
 */
public final class LocalizationEntry implements Comparable<Object> {
	/** The entry's ID */
	private long id;
	/** The key */
	private Locale locale;
	/** The URL of the content */
	private String url;
	/** The timestamp of the entry */
	private long date;
	
	/**
	 * Compares this entry with another object
	 * 
	 * @param another
	 *            The object to compare
	 */
	@Override
	public final int compareTo(Object another) {
		int result;
		result = compareEntries((LocalizationEntry) another);
		return result;
	}
	
	/**
	 * Returns the entry id.
	 * 
	 * @return the id of the entry in the DB
	 */
	public final long getId() {
		return id;
	}
	/**
	 * Sets the id.
	 * 
	 * @param id
	 *           The new entry's id 
	 */
	public final void setId(long id) {
		this.id = id;
		
	}
	/**
	 * Returns the entry's locale
	 * 
	 * @return The locale; it may be null
	 */
	public final Locale getLocale() {
		return locale;
	}
	/**
	 * Sets the locale.
	 * 
	 * @param locale
	 *           The new entry's locale 
	 */
	public final void setLocale(Locale locale) {
		this.locale = locale;	
	}
	/**
	 * Returns the url of the resource.
	 * 
	 * @return The URL of the resource. It may be null.
	 */
	public final String getUrl() {
		return this.url;
	}
	/**
	 * Sets the url.
	 * 
	 * @param entries_url
	 *           The new entry's url 
	 */
	public final void setUrl(String entries_url) {
		this.url = entries_url;
	}
	/**
	 * Returns the timestamp of the entry.
	 * 
	 * @return The timestamp
	 */
	public final long getDate() {
		return this.date;
	}
	
	/**
	 * Sets the timestamp.
	 * 
	 * @param date
	 *           The new entry's timestamp 
	 */
	public final void setDate(long date) {
		this.date = date;
	}
	
	
	/**
	 * Compares two entries e1 and e2 by the language and then the country of
	 * their locales.
	 * 
	 * <ul>
	 * <li>returns > 0, if e1 > e2</li>
	 * <li>returns == 0, if e1 == e2</li>
	 * <li>returns < 0, if e1 < e2</li>
	 * <li>returns > 0 if the other entry is null</li>
	 * </ul>
	 * 
	 * @param another
	 *            the entry to compare
	 * @return int
	 *            an integer < 0 if e1 is less than e2,
	 *            0 if they are equal, 
	 *            and > 0 if e1 is greater
	 */
	private int compareEntries(LocalizationEntry another) {
		int result = 0;
		if (this != another) {
			if (another == null) {
				// Any entry is greater than null
				result = 1;
			} else if (this.locale == null || another.locale == null) {
				// An entry without locale is less than one with a locale
				result = (this.locale == null ? 0 : 1)
						- (another.locale == null ? 0 : 1);
			} else {
				result = this.locale.getLanguage().compareTo(
						another.locale.getLanguage());
				if (result == 0) {
					result = this.locale.getCountry().compareTo(
							another.locale.getCountry());
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns whether an entry equals to other object.
	 * 
	 * @param object
	 *            The object to compare
	 * @return true if the object is the same as the object argument; false
	 *         otherwise.
	 */
	@Override
	public final boolean equals(Object object) {
		boolean isEquals = this == object;
		if (!isEquals) {
			isEquals = true;
			if (!(object instanceof LocalizationEntry)) {
				isEquals = false;
			} else if (compareEntries((LocalizationEntry) object) != 0) {
				isEquals = false;
			}
		}
		return isEquals;
	}
	
	/**
	 * Returns a hash code consistent with equals.
	 * 
	 * @return The hash code of the entry
	 */
	@Override
	public final int hashCode() {
		if (locale == null) {
			return 0;
		}
		return 31 * locale.getLanguage().hashCode()
				+ locale.getCountry().hashCode();
	}
	
	/**
	 * Returns a string representation of the object.
	 * 
	 * @return A string representation of the object
	 */
	@Override
	public final String toString() {
		return (locale == null) ? null : locale.toString();
	}

}
