/*
 * Sorts Media items newest first by getSavedAt(), and breaks ties between equal timestamps with
 * StringUtils.compare on the upper-cased display names.
 */
package com.priberio.mirage.contacts;

import com.dravano.util.text.StringUtils;
import com.priberio.mirage.data.Media;

import java.util.Comparator;

public final class ContactComparator implements Comparator {
	@Override
	public final int compare(Object obj, Object obj1) {
		Media contact = (Media) obj;
		Media contact1 = (Media) obj1;
		long orderA = contact.getSavedAt();
		long orderB = contact1.getSavedAt();
		if (orderA != orderB) {
			// The larger timestamp comes first: savedAt values of 200 and 100 give -1, so the
			// later item sorts ahead.
			return orderA >= orderB ? -1 : 1;
		}
		else {
			return StringUtils.compare(contact.getDisplayName().toUpperCase(), contact1.getDisplayName().toUpperCase());
		}
	}
}
