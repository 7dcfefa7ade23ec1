/*
 * Reads the Android contacts provider through ContentResolver queries and turns Data rows into
 * PhoneBookContact objects. readContacts groups consecutive rows that share a lookup key into one
 * contact, and readContactRow folds each row into that contact by MIME type.
 * loadPrioritizedContacts builds a ranked list for display, while syncContacts brings the contacts
 * stored in ContactRepository up to date with the address book. Phone numbers are normalized to a
 * leading "+" form and kept only when libphonenumber types them as mobile. Two static values,
 * shaRounds and maxContacts, are filled on first use and then reused.
 */
package com.priberio.mirage.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dravano.application.BuildFlavor;
import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.dravano.log.LogUtil;
import com.dravano.config3.Analytics;
import com.dravano.config3.CountryUtils;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public final class ContactUtils {
	private static final Uri dataUri = ContactsContract.Data.CONTENT_URI;
	/** Keys bound in one query, within SQLite's limit of 999 bound values. */
	private static final int MAX_QUERY_ARGS = 999;
	/**
	 * The cursor readers index these columns by position: 0 lookup key, 1 MIME type, 2 data
	 * version, 3 to 5 given, middle and family name, 6 photo thumbnail, 7 has-phone flag, 8
	 * number, 9 normalized number, 10 email. Reordering this array breaks readContactRow and
	 * loadContactName.
	 */
	private static final String[] dataProjection = new String[] {
		ContactsContract.Data.LOOKUP_KEY,
		ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.DATA_VERSION,
		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
		ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		ContactsContract.Data.PHOTO_THUMBNAIL_URI,
		ContactsContract.Data.HAS_PHONE_NUMBER,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
		ContactsContract.CommonDataKinds.Email.DATA1
	};
	private static final String[] lookupProjection = new String[] { ContactsContract.Data.LOOKUP_KEY };
	private static final String[] phoneProjection = new String[] { ContactsContract.CommonDataKinds.Phone
			.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER };
	private static final String[] idProjection = new String[] { ContactsContract.Data._ID };

	/**
	 * 0 means the round count has not been read from configuration yet, so hashPhoneNumber reads
	 * it on first use.
	 */
	private static int shaRounds = 0;
	/**
	 * Stays null until getMaxContacts sets it.
	 */
	private static Integer maxContacts;

	/**
	 * Removes hyphens, spaces and dots, so "555-12 34.5" becomes "55512345". A null or empty input
	 * gives null.
	 */
	public static String stripPhoneFormatting(final String phone) {
		return TextUtils.isEmpty(phone) ? null : phone.replaceAll("[\\- \\.]", "");
	}

	/**
	 * Splits on runs of whitespace and keeps only the first two tokens, so "Ann Marie Lee" gives
	 * {"Ann", "Marie"}. A missing part stays null, and a leading space makes the first element an
	 * empty string.
	 */
	public static String[] splitNameParts(final String name) {
		String firstName = null;
		String lastName = null;
		if (!TextUtils.isEmpty(name)) {
			final String[] nameParts = name.split("\\s+");
			if (nameParts.length != 0) {
				firstName = nameParts[0];
				lastName = nameParts.length > 1 ? nameParts[1] : null;
			}
		}
		return new String[] { firstName, lastName };
	}

	/**
	 * Starred contacts that have a phone number are read first, then all contacts that have a
	 * phone number. Each read is split by whether the contact has a photo. The result is ordered
	 * as starred with photo, other with photo, starred without photo, then other without photo. If
	 * anything throws, the error is logged and the partly filled list is returned.
	 */
	public static List<Contact2> loadPrioritizedContacts() {
		final ArrayList<PhoneBookContact> starredContacts = new ArrayList<PhoneBookContact>();
		final ArrayList<PhoneBookContact> starredPhoneContacts = new ArrayList<PhoneBookContact>();
		final List<PhoneBookContact> otherContacts = new ArrayList<PhoneBookContact>();
		final List<PhoneBookContact> otherPhoneContacts = new ArrayList<PhoneBookContact>();
		final List<Contact2> savedContacts = new ArrayList<Contact2>();
		try {
			final ContentResolver contentResolver = GlobalContext.getInstance().getContentResolver();
			// LAST_TIME_CONTACTED and TIMES_CONTACTED are per contact, so the final LOOKUP_KEY
			// sort keeps rows of tied contacts apart and each contact's rows adjacent, which
			// readContacts needs for grouping.
			Cursor cursor = contentResolver.query(dataUri,
					dataProjection,
					ContactsContract.Data.HAS_PHONE_NUMBER + "=1 AND " + ContactsContract.Contacts.STARRED + "=1",
					null,
					ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC," + ContactsContract.Contacts
							.TIMES_CONTACTED + " DESC," + ContactsContract.Data.LOOKUP_KEY + " ASC");
			readContacts(cursor, starredContacts, starredPhoneContacts);

			cursor = contentResolver.query(dataUri,
					dataProjection,
					ContactsContract.Data.HAS_PHONE_NUMBER + "=1",
					null,
					ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC," + ContactsContract.Contacts
							.TIMES_CONTACTED + " DESC," + ContactsContract.Data.LOOKUP_KEY + " ASC");
			readContacts(cursor, otherContacts, otherPhoneContacts);
			// removeAll uses PhoneBookContact equality to drop starred contacts that the broader
			// second query found again.
			otherContacts.removeAll(starredContacts);
			otherPhoneContacts.removeAll(starredPhoneContacts);
			savedContacts.addAll(starredContacts);
			savedContacts.addAll(otherContacts);
			savedContacts.addAll(starredPhoneContacts);
			savedContacts.addAll(otherPhoneContacts);
			// Only the first getMaxContacts() entries get a sort order. Entries past the cap are
			// still returned but keep whatever sort order they had.
			final int numOfContacts = Math.min(getMaxContacts(), savedContacts.size());
			int savedOrder = 0;
			// earlier contacts in the list get a higher sort order
			for (int i = numOfContacts - 1; i >= 0; i--) {
				// With 60 contacts and a cap of 47, index 46 gets 1 and index 0 gets 47.
				final Contact2 contact = savedContacts.get(i);
				contact.setSortOrder(++savedOrder);
			}
		}
		catch (final Exception e) {
			LogUtil.logError("PhoneBookUtils", e);
		}
		return savedContacts;
	}

	/**
	 * A change of lookup key between consecutive rows starts a new contact, so rows of one contact
	 * that are not adjacent would yield two objects. The cursor is always closed here.
	 * syncContacts passes the same list as both outputs, so every kept contact ends up in that one
	 * list.
	 */
	private static void readContacts(final Cursor cursor, final List<PhoneBookContact> outputContacts,
			final List<PhoneBookContact> outputPhoneContacts) {
		if (cursor != null) {
			final List<PhoneBookContact> contacts = new ArrayList<PhoneBookContact>(cursor.getCount());
			String lastLookupKey = null;
			PhoneBookContact contact = null;
			if (cursor.moveToFirst()) {
				while (true) {
					final String lookupKey = cursor.getString(0);
					final boolean newContact = (lastLookupKey == null || !lastLookupKey.equals(lookupKey));
					if (newContact) {
						// Each new contact starts with an empty username and user id.
						contact = new PhoneBookContact();
						contact.setUsername("");
						contact.setUserId("");
						contact.setPhoneNumbers((List<String>) null);
					}
					lastLookupKey = lookupKey;
					readContactRow(cursor, contact);
					if (newContact) {
						contacts.add(contact);
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
			for (final PhoneBookContact c : contacts) {
				// A contact is kept only if it has at least one number, a non-empty
				// getPhoneNumber(), and either a first or a last name.
				if (!c.getPhoneNumbers().isEmpty() && !TextUtils.isEmpty(c.getPhoneNumber()) && (!TextUtils.isEmpty(
						c.getFirstName()) || !TextUtils.isEmpty(c.getLastName()))) {
					// contacts without a photo go to the second list
					if (TextUtils.isEmpty(c.getPhotoUri())) {
						outputPhoneContacts.add(c);
					}
					else {
						outputContacts.add(c);
					}
				}
			}
		}
	}

	/**
	 * Rows whose has-phone flag (column 7) is 0 are ignored. Each kind records its DATA_VERSION so
	 * that syncContacts can later ask only for rows newer than those versions.
	 */
	private static void readContactRow(final Cursor cursor, final PhoneBookContact targetContact) {
		if (cursor != null && cursor.getInt(7) != 0) {
			targetContact.setLookupKey(cursor.getString(0));
			final int dataVersion = cursor.getInt(2);
			final String mimeType = cursor.getString(1);
			if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				// The provider's normalized form is preferred. The raw number goes through
				// normalizePhoneNumber only when that form is empty.
				String phoneNo = cursor.getString(9); // normalized number
				if (TextUtils.isEmpty(phoneNo)) {
					phoneNo = normalizePhoneNumber(cursor.getString(8));
				}
				// The number list is replaced with a grown copy rather than appended in place.
				// Non-mobile numbers are dropped, but the phone version is still recorded.
				if (isMobileNumber(phoneNo)) {
					final List<String> numbers = targetContact.getPhoneNumbers();
					final List<String> newNumbers = new ArrayList<String>(numbers.size() + 1);
					newNumbers.addAll(numbers);
					newNumbers.add(phoneNo);
					targetContact.setPhoneNumbers(newNumbers);
				}
				targetContact.setPhoneVersion(dataVersion);
			}
			else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
				final String photoUrl = cursor.getString(6);
				targetContact.setPhotoUri(photoUrl);
				targetContact.setPhotoVersion(dataVersion);
				if (!TextUtils.isEmpty(photoUrl)) {
					// Thumbnails are warmed in the image cache while the rows are read.
					GlobalContext.getImageCache().prefetch(photoUrl, BuildFlavor.THUMBNAIL);
				}
			}
			else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				// By the projection order these columns are the given, middle and family names, so
				// the first name becomes given plus middle and the last name becomes the family
				// name.
				final String firstName = cursor.getString(3);
				final String lastName = cursor.getString(4);
				final String displayName = cursor.getString(5);
				// If all three parts are empty, the stored names are left unchanged, but the name
				// version is still updated.
				if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(displayName)) {
					String name;
					if (TextUtils.isEmpty(firstName)) {
						name = lastName;
					}
					else if (TextUtils.isEmpty(lastName)) {
						name = firstName;
					}
					else {
						name = firstName + " " + lastName;
					}
					targetContact.setFirstName(name);
					targetContact.setLastName(displayName);
				}
				targetContact.setNameVersion(dataVersion);
			}
			else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				final String emailAddress = cursor.getString(10);
				// An empty email leaves any earlier value in place.
				if (!TextUtils.isEmpty(emailAddress)) {
					targetContact.setEmail(emailAddress);
				}
			}
		}
	}

	/**
	 * Replaces the contact's numbers with the mobile numbers found for its lookup key, even when
	 * none are found, and returns whether any were found. If the query returns no cursor, the
	 * method returns false and leaves the list untouched.
	 */
	public static boolean loadContactNumbers(final PhoneBookContact contact) {
		final ArrayList<String> validNumbers = new ArrayList<String>();

		final Cursor cursor = GlobalContext.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds
				.Phone.CONTENT_URI,
				phoneProjection,
				ContactsContract.Data.LOOKUP_KEY + "=?",
				new String[] { contact.getLookupKey() },
				null);
		if (cursor == null) {
			return false;
		}

		if (cursor.moveToFirst()) {
			do {
				// Column 1 is the normalized number. Column 0, the raw number, is used only when
				// column 1 is empty.
				String number = cursor.getString(1);
				if (TextUtils.isEmpty(number)) {
					number = cursor.getString(0);
					number = normalizePhoneNumber(number);
				}
				if (isMobileNumber(number)) {
					validNumbers.add(number);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		contact.setPhoneNumbers(validNumbers);
		return !validNumbers.isEmpty();
	}

	/**
	 * "+44 20 79" becomes "+442079", and "0044 20 79" becomes "+442079" by dropping the leading
	 * 00. Any other input gets the country code prefixed: with code 49, "0170 123" becomes
	 * "+49170123". Null or empty input is returned as is.
	 */
	private static String normalizePhoneNumber(String number) {
		if (!TextUtils.isEmpty(number)) {
			final String digits = PhoneNumberUtil.normalizeDigitsOnly(number);
			if (number.startsWith("+")) {
				number = '+' + digits;
			}
			else if (number.startsWith("00")) {
				number = "+" + digits.substring(2);
			}
			else {
				// A selected code of -1 falls back to the current country code.
				int countryCode = CountryUtils.getSelectedCountryCode(GlobalContext.getInstance());
				String countryCodeString = Integer.toString(countryCode == -1 ? CountryUtils
						.getCurrentCountryCode() : countryCode);
				String localNumber = digits;
				// Digits that already begin with the code are kept as they are, so with code 49
				// the local "4912345" becomes "+4912345".
				if (!localNumber.startsWith(countryCodeString)) {
					if (localNumber.startsWith("0")) {
						localNumber = localNumber.substring(1);
					}
					localNumber = countryCodeString + localNumber;
				}
				number = '+' + localNumber;
			}
		}
		return number;
	}

	/**
	 * Parsing with a null region succeeds only for numbers starting with "+". Parse failures and
	 * every type other than MOBILE, including FIXED_LINE_OR_MOBILE, give false.
	 */
	private static boolean isMobileNumber(final String number) {
		boolean result = false;
		if (!TextUtils.isEmpty(number)) {
			final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			try {
				final Phonenumber.PhoneNumber phoneNumber = pnu.parse(number, null);
				final PhoneNumberUtil.PhoneNumberType pnt = pnu.getNumberType(phoneNumber);
				if (pnt == PhoneNumberUtil.PhoneNumberType.MOBILE) {
					result = true;
				}
				else {
					new StringBuilder().append(number).append(" is ").append(pnt);
				}
			}
			catch (final Exception e) {
			}
		}
		return result;
	}

	/**
	 * Applies Analytics.hash as many times as the configured round count, which defaults to 3,
	 * giving hash(hash(hash(n))). A configured value of 0 is never cached, so it is read again on
	 * every call.
	 */
	public static String hashPhoneNumber(String number) throws NoSuchAlgorithmException {
		int shaOps = shaRounds;
		if (shaOps == 0) {
			shaOps = ConfigurationManager.getInstance().getInt("Misc.NumOfSHAOperationsOnContactsNumber", 3);
			shaRounds = shaOps;
		}
		for (int i = 0; i < shaOps; i++) {
			number = Analytics.hash(number);
		}
		return number;
	}

	/**
	 * Any string starting with "+" is accepted without parsing. Other strings are parsed with
	 * countryIso and must pass isValidNumber, and a parse failure gives false.
	 */
	public static boolean isValidPhoneNumber(final String number, final String countryIso) {
		boolean result = false;
		if (!TextUtils.isEmpty(number)) {
			if (number.startsWith("+")) {
				result = true;
			}
			else {
				final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber parsedNumber = null;
				try {
					parsedNumber = pnu.parse(number, countryIso);
				}
				catch (final Exception e) {
				}
				if (parsedNumber != null) {
					result = pnu.isValidNumber(parsedNumber);
				}
			}
		}
		return result;
	}

	/**
	 * Takes the first StructuredName row that has any name part and maps it the same way
	 * readContactRow does. A contact with no lookup key is left unchanged.
	 */
	public static void loadContactName(final PhoneBookContact contact) {
		if (!TextUtils.isEmpty(contact.getLookupKey())) {
			final Cursor cursor = GlobalContext.getInstance().getContentResolver().query(
					dataUri,
					dataProjection,
					ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName
							.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.LOOKUP_KEY + "=?",
					new String[] { contact.getLookupKey() },
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						final String firstName = cursor.getString(3);
						final String lastName = cursor.getString(4);
						final String displayName = cursor.getString(5);
						if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(
								displayName)) {
							String name;
							if (TextUtils.isEmpty(firstName)) {
								name = lastName;
							}
							else if (TextUtils.isEmpty(lastName)) {
								name = firstName;
							}
							else {
								name = firstName + " " + lastName;
							}
							contact.setFirstName(name);
							contact.setLastName(displayName);
							break;
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
	}

	/**
	 * Returns null for a null or zero id, and when no contact row matches the id.
	 */
	public static String getLookupKey(final Long contactId) {
		String lookupKey = null;
		if (contactId != null && contactId != 0) {
			final Cursor cursor = GlobalContext.getInstance().getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					lookupProjection,
					ContactsContract.Contacts._ID + "=?",
					new String[] { contactId.toString() },
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					lookupKey = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return lookupKey;
	}

	/**
	 * Returns the first entry in others that shares a non-empty number with target, using exact
	 * string equality, so "+4917" and "004917" do not match. A MutableContact is compared by its
	 * whole number list, and any other type by its single number. Otherwise the result is null.
	 */
	public static Message3 findMatchingContact(final Message3 target, final List<Message3> others) {
		Message3 result = null;
		if (target != null && !others.isEmpty()) {
			List<String> targetNumbers;
			if (target instanceof MutableContact) {
				targetNumbers = ((MutableContact) target).getPhoneNumbers();
			}
			else if (!TextUtils.isEmpty(target.getPhoneNumber())) {
				targetNumbers = new ArrayList<String>(1);
				targetNumbers.add(target.getPhoneNumber());
			}
			else {
				targetNumbers = null;
			}
			if (targetNumbers != null && !targetNumbers.isEmpty()) {
				for (final Message3 other : others) {
					List<String> otherNumbers;
					if (other instanceof MutableContact) {
						otherNumbers = ((MutableContact) other).getPhoneNumbers();
					}
					else if (!TextUtils.isEmpty(other.getPhoneNumber())) {
						otherNumbers = new ArrayList<String>(1);
						otherNumbers.add(other.getPhoneNumber());
					}
					else {
						otherNumbers = null;
					}
					if (otherNumbers == null || otherNumbers.isEmpty()) {
						continue;
					}
					for (final String targetNumber : targetNumbers) {
						if (!TextUtils.isEmpty(targetNumber)) {
							for (final String otherNumber : otherNumbers) {
								if (!TextUtils.isEmpty(otherNumber) && targetNumber.equals(otherNumber)) {
									return other;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Copies the shared fields from src onto target and does nothing when both are the same
	 * instance. The number list is copied only when both sides are MutableContact.
	 */
	public static void copyContactFields(final Contact2 target, final Contact2 src) {
		if (target != src) {
			target.setStatus(src.getStatus());
			target.setDeleted(src.isDeleted());
			target.setEmail(src.getEmail());
			target.setFirstName(src.getFirstName());
			target.setLastActivity(src.getLastActivity());
			target.setSortOrder(src.getSortOrder());
			target.setLastName(src.getLastName());
			target.setUserId(src.getUserId());
			target.setRelation(src.getRelation());
			target.setLookupKey(src.getLookupKey());
			target.setUsername(src.getUsername());
			target.setUnreadCount(src.getUnreadCount());
			target.setPhoneNumber(src.getPhoneNumber());
			target.setPhotoUri(src.getPhotoUri());
			target.setInviteStatus(src.getInviteStatus());
			target.setBlocked(src.isBlocked());
			if (target instanceof MutableContact && src instanceof MutableContact) {
				((MutableContact) target).setPhoneNumbers(((MutableContact) src).getPhoneNumbers());
			}
		}
	}

	/**
	 * The cap is fixed at 47 and set on the first call.
	 */
	public static int getMaxContacts() {
		if (maxContacts == null) {
			maxContacts = 47;
		}
		return maxContacts;
	}

	/**
	 * Stored contacts missing from the address book and without a user id are marked deleted.
	 * Present ones are refreshed from Data rows newer than their stored versions and saved only if
	 * such rows exist. Contacts with a phone number not seen yet are then read, at most 999 a
	 * query, and saved.
	 */
	public static void syncContacts() {
		final ContactRepository contactRepository = ContactRepository.getInstance();
		final List<Contact2> contacts = contactRepository.getContacts();
		final ContentResolver contentResolver = GlobalContext.getInstance().getContentResolver();

		final Collection<String> savedLookupKeys = new TreeSet<String>();
		for (final Contact2 contact : contacts) {
			if (contact instanceof PhoneBookContact) {
				final PhoneBookContact phoneBookContact = (PhoneBookContact) contact;
				// The value read here is the _ID column from idProjection. The Data query below
				// matches it against CONTACT_ID, and the saved set holds these ids.
				final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						phoneBookContact.getLookupKey());
				String lookupKey = null;
				Cursor cursor = contentResolver.query(contactUri, idProjection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						lookupKey = cursor.getString(0);
					}
					cursor.close();
				}
				// No row means the contact is no longer in the address book. Contacts that have a
				// user id are kept rather than marked deleted.
				if (lookupKey == null) {
					if (TextUtils.isEmpty(phoneBookContact.getUserId())) {
						phoneBookContact.setDeleted(true);
						contactRepository.saveContact(phoneBookContact);
					}
				}
				else {
					savedLookupKeys.add(lookupKey);
					// These arguments fill the placeholders in order: the contact id, then the
					// phone, photo and name versions. Email rows are not requested, so emails are
					// not refreshed here.
					final String[] lookupKeyHolder = new String[] {
							lookupKey,
							Integer.toString(phoneBookContact.getPhoneVersion()),
							Integer.toString(phoneBookContact.getPhotoVersion()),
							Integer.toString(phoneBookContact.getNameVersion())
					};
					cursor = contentResolver.query(dataUri,
							dataProjection,
							ContactsContract.Data.CONTACT_ID + "=? AND " + "((" + ContactsContract.Data.DATA_VERSION
									+ ">? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract
									.CommonDataKinds
									.Phone.CONTENT_ITEM_TYPE + "') OR " +
									"(" + ContactsContract.Data.DATA_VERSION + ">? AND " + ContactsContract.Data
											.MIMETYPE
									+ "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') OR " +
									"(" + ContactsContract.Data.DATA_VERSION + ">? AND " + ContactsContract.Data
											.MIMETYPE
									+ "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'))",
							lookupKeyHolder,
							null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								// Phone rows are added to the numbers the contact already holds.
								readContactRow(cursor, phoneBookContact);
							}
							while (cursor.moveToNext());
							// The contact is saved only when at least one newer row came back.
							contactRepository.saveContact(phoneBookContact);
						}
						cursor.close();
					}
				}
			}
		}
		final Collection<String> newLookupKeys = new TreeSet<String>();
		// Ids of all contacts that have a phone number. Any id not seen in the loop above counts
		// as new, and the TreeSet removes duplicates.
		final Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				idProjection,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
				null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final String lookupKey = cursor.getString(0);
					if (!savedLookupKeys.contains(lookupKey)) {
						newLookupKeys.add(lookupKey);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			if (!newLookupKeys.isEmpty()) {
				int lookupKeyArraySize = newLookupKeys.size();
				final String[] newLookupKeyArray = newLookupKeys.toArray(new String[lookupKeyArraySize]);
				List<PhoneBookContact> resultContacts = new ArrayList<PhoneBookContact>(lookupKeyArraySize);
				// Keys are queried in batches, as SQLite takes at most 999 bound values a query.
				for (int from = 0; from < lookupKeyArraySize; from += MAX_QUERY_ARGS) {
					// With 2100 new ids the batches start at 0, 999 and 1998, with sizes 999, 999
					// and 102.
					final String[] lookupKeysHolder = Arrays.copyOfRange(newLookupKeyArray, from,
							Math.min(from + MAX_QUERY_ARGS, lookupKeyArraySize));
					final StringBuilder buf = new StringBuilder();
					// Produces "IN (?,?,...)" with one placeholder per id in the batch. Each batch
					// is non-empty, so there is always at least one "?".
					buf.append(ContactsContract.Data.CONTACT_ID).append(" IN (");
					buf.append('?');
					for (int i = 1; i < lookupKeysHolder.length; i++) {
						buf.append(",?");
					}
					buf.append(')');
					Cursor dataCursor = contentResolver.query(dataUri,
							dataProjection,
							buf.toString(),
							lookupKeysHolder,
							ContactsContract.Data.LOOKUP_KEY + " ASC");
					// Passing the same list twice merges contacts with and without photos.
					// readContacts also closes dataCursor.
					readContacts(dataCursor, resultContacts, resultContacts);
				}
				for (final Contact2 resultContact : resultContacts) {
					// Contacts are saved only after every batch has been read.
					contactRepository.saveContact(resultContact);
				}
			}
		}
	}
}
