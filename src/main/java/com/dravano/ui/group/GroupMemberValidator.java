/*
 * Turns index arrays from a member check into one error message and the list of contacts it names,
 * and exposes group limits read from configuration. buildValidationResult handles three sections
 * in a fixed order: members blocking the user, contacts blocking the user, then contacts with
 * invalid numbers, appending each section's text and contacts to shared builders. The limits and
 * the name pattern are static fields set once, when the class initializes.
 */
package com.dravano.ui.group;

import android.content.res.Resources;

import com.dravano.config.ConfigurationManager;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.data.Message3;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GroupMemberValidator {

	/**
	 * Builds one message and one contact list from three index arrays. blockingInMemberGroup
	 * indexes membersToCheck, while the other two index nonPriberioContactsToCheck. Null or empty
	 * arrays are skipped, and with all three empty the message is "".
	 */
	protected static GroupMemberValidationResult buildValidationResult(Resources resources,
			List<Message3> membersToCheck, List<MutableContact> nonPriberioContactsToCheck, int[] blockingInMemberGroup,
			int[] contactsBlocked, int[] contactsWrongNumbers) {
		GroupMemberValidationResult result = new GroupMemberValidationResult();

		StringBuilder sb = null, errStr = new StringBuilder();
		ArrayList<Message3> contactList = new ArrayList<Message3>();

		if (blockingInMemberGroup != null && blockingInMemberGroup.length > 0) {

			// The singular text is used only for a sole blocker across both blocking sections; one
			// member plus any blocked contacts goes to the plural branch.
			if (blockingInMemberGroup.length == 1 && (contactsBlocked == null || contactsBlocked.length == 0)) {
				// a single blocking member in total
				Message3 contact = membersToCheck.get(blockingInMemberGroup[0]);
				contactList.add(contact);
				final String blockingContact = contact.getDisplayName();
				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contact_blocked_you),
						new StringPair("{blocking user}", blockingContact)));

			} else {
				// several blocking members, joined by commas
				sb = new StringBuilder();
				for (int k = 0; k < blockingInMemberGroup.length; k++) {
					Message3 contact = membersToCheck.get(blockingInMemberGroup[k]);
					contactList.add(contact);
					sb.append(contact.getDisplayName());
					sb.append(',');
				}
				// Drops the trailing comma; e.g. names A and B build "A,B," and then "A,B".
				sb.deleteCharAt(sb.length() - 1);
				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contacts_blocked_you),
						new StringPair("{blocking users}", sb.toString())));

			}
			// Each blocking section ends its line with a newline; the invalid-number section adds
			// none.
			errStr.append("\n");

		}

		if (contactsBlocked != null && contactsBlocked.length > 0) {

			// Mirrors the member check: singular only when no member blocked the user either.
			if (contactsBlocked.length == 1 && (blockingInMemberGroup == null || blockingInMemberGroup.length == 0)) {
				// a single blocking contact in total
				Message3 contact = nonPriberioContactsToCheck.get(contactsBlocked[0]);
				contactList.add(contact);
				final String blockingContact = contact.getDisplayName();
				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contact_blocked_you),
						new StringPair("{blocking user}", blockingContact)));

			} else {
				// several blocking contacts, appended to the members listed above
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.append(",");
				}
				for (int k = 0; k < contactsBlocked.length; k++) {
					Message3 contact = nonPriberioContactsToCheck.get(contactsBlocked[k]);
					contactList.add(contact);
					sb.append(contact.getDisplayName());
					sb.append(',');
				}
				sb.deleteCharAt(sb.length() - 1);
				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contacts_blocked_you),
						new StringPair("{blocking users}", sb.toString())));

			}
			errStr.append("\n");
		}

		if (contactsWrongNumbers != null && contactsWrongNumbers.length > 0) {

			if (contactsWrongNumbers.length == 1) {
				// a single contact with an invalid number
				Message3 contact = nonPriberioContactsToCheck.get(contactsWrongNumbers[0]);
				contactList.add(contact);
				final String blockingContact = contact.getDisplayName();

				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contacts_invalid_number),
						new StringPair("{contacts_names}", blockingContact)));

			} else {
				// several contacts with invalid numbers
				sb = new StringBuilder();
				for (int k = 0; k < contactsWrongNumbers.length; k++) {
					Message3 contact = nonPriberioContactsToCheck.get(contactsWrongNumbers[k]);
					contactList.add(contact);
					sb.append(contact.getDisplayName());
					// Commas go only between names, so no trailing one needs trimming.
					if (k != contactsWrongNumbers.length - 1) {
						sb.append(',');
					}
				}

				errStr.append(StringUtils.replaceAll(resources.getString(R.string.contacts_add_members_contacts_invalid_number),
						new StringPair("{contacts_names}", sb.toString())));

			}

		}

		result.members = contactList;
		result.message = errStr.toString();
		return result;

	}

	public static int notFoundCode = 404;

	/**
	 * Read once at class initialization, with 2 and 30 passed as defaults.
	 */
	public static final int nameMinChars = ConfigurationManager.getInstance().getInt("Group.NameMinChars", 2);
	public static final int nameMaxChars = ConfigurationManager.getInstance().getInt("Group.NameMaxChars", 30);
	/**
	 * Not final, so these can be reassigned at runtime; 10 and 1 are the defaults passed to the
	 * lookup.
	 */
	public static int maxMembers = ConfigurationManager.getInstance().getInt("Group.MaxNumberOfMembers", 10);
	public static int minMembersWithoutOwner = ConfigurationManager.getInstance().getInt("Group.MinNumberOfMembersWithoutOwner",
			1);
	
	/**
	 * Accepts names made only of ASCII letters, digits and whitespace, at least one character
	 * long; e.g. "Team 7" matches but "Team-7" does not. Length is checked separately against
	 * nameMinChars and nameMaxChars.
	 */
	public static Pattern namePattern = Pattern.compile("^[A-Za-z0-9\\s]+$");
}
