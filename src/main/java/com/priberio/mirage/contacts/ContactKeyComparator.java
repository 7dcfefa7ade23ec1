/*
 * Orders message threads by their key strings using StringUtils.compare; both arguments are cast
 * unchecked, so they must be MessageThread instances.
 */
package com.priberio.mirage.contacts;

import com.dravano.util.text.StringUtils;
import com.priberio.mirage.data.MessageThread;

import java.util.Comparator;

public final class ContactKeyComparator<G extends MessageThread> implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		final G c1 = (G) obj1;
		final G c2 = (G) obj2;
		final String key1 = c1.getKey();
		final String key2 = c2.getKey();

		return StringUtils.compare(key1, key2);
	}
	
}
