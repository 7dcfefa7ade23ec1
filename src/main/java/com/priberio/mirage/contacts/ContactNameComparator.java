package com.priberio.mirage.contacts;

import android.text.TextUtils;

import com.dravano.util.text.StringUtils;
import com.priberio.mirage.data.Message3;

import java.util.Comparator;

/**
 * Contact name comparator class. Each contact gets up to three upper-cased keys,
 * which are compared in order:
 *
 * 1. Caption if set, else the name if set, else the fallback below
 * 2. The name (or the fallback) when the caption was used
 * 3. The fallback when the name was used - the url2 value if set, else the
 *    description of a pending contact
 */
public final class ContactNameComparator<C extends Message3> implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		String secondary2 = null;
		// The casts erase to Message3, and any other element type throws ClassCastException.
		final C c1 = (C) obj1;
		final C c2 = (C) obj2;
		String name1 = c1.getName();
		String name2 = c2.getName();
		String caption1 = c1.getCaption();
		String caption2 = c2.getCaption();
		String username1 = c1.getUrl2();
		String username2 = c2.getUrl2();

		//pending contacts use their description as last resort name
		String pending1;
		if (c1.isPending()) {
			pending1 = c1.getDescription();
		} else {
			pending1 = null;
		}
		String pending2;
		if (c2.isPending()) {
			pending2 = c2.getDescription();
		} else {
			pending2 = null;
		}

		//case insensitive
		if (null != name1)
			name1 = name1.toUpperCase();
		if (null != caption1)
			caption1 = caption1.toUpperCase();
		if (null != username1)
			username1 = username1.toUpperCase();
		// tertiary1 and pending2 hold the same role, the fallback key, for each side.
		String tertiary1 = null != pending1 ? pending1.toUpperCase() : pending1;
		if (null != name2)
			name2 = name2.toUpperCase();
		if (null != caption2)
			caption2 = caption2.toUpperCase();
		if (null != username2)
			username2 = username2.toUpperCase();
		if (null != pending2)
			pending2 = pending2.toUpperCase();

		//process left object
		if (!TextUtils.isEmpty(username1)) {
			//the username takes over the pending description
			tertiary1 = username1;
		}
		// The fallback becomes the primary key and is cleared as tertiary, so it is not compared
		// twice.
		if (TextUtils.isEmpty(name1)) {
			//no name - use the fallback instead
			name1 = tertiary1;
			tertiary1 = null;
		}
		String secondary1;
		if (TextUtils.isEmpty(caption1)) {
			secondary1 = null;
		} else {
			//use the caption
			secondary1 = name1;
			name1 = caption1;
		}

		//process right object
		if (!TextUtils.isEmpty(username2)) {
			//the username takes over the pending description
			pending2 = username2;
		}
		if (TextUtils.isEmpty(name2)) {
			//no name - use the fallback instead
			name2 = pending2;
			pending2 = null;
		}
		if (!TextUtils.isEmpty(caption2)) {
			//use the caption
			secondary2 = name2;
			name2 = caption2;
		}

		//compare as we're used to
		int i = StringUtils.compare(name1, name2);
		if (0 == i) {
			//try the secondary keys
			i = StringUtils.compare(secondary1, secondary2);
			if (0 == i) {
				//try the fallbacks
				i = StringUtils.compare(tertiary1, pending2);
			}
		}

		return i;
	}

}
