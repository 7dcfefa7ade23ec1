/*
 * Holds one contact's identity and display data as a serializable value, with equality and hashing
 * based only on the numeric id. The constructor derives first and last name from the full name, or
 * uses the username as the full name when none is given. The blocked flag is the only field with a
 * setter; everything else is read through getters.
 */
package com.dravano.ui.contactsListScreen;

import android.text.TextUtils;

import com.priberio.mirage.contacts.ContactUtils;

import java.io.Serializable;
import java.util.List;

public class BasicContact implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances tied to this value rather than to one
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = -52630101149276352L;

	private final String username;
	private final long id;
	private final String firstName;
	private final String lastName;
	private final String fullname;
	private final String userPicPath;
	private boolean isBlocked;
	private boolean isTeam;
	private boolean isGrouped;
	private java.util.List<String> allPhonesSha256;

	public BasicContact(String username, String fullname, long id, String userPicPath, boolean isBlocked) {
		this.username = username;
		this.id = id;
		this.userPicPath = userPicPath;
		this.isBlocked = isBlocked;
		
		// TextUtils.isEmpty treats null and "" alike, so either leaves first and last name null
		// and getFullName returns the username; e.g. ("user1", "", ...) yields full name "user1".
		if (TextUtils.isEmpty(fullname)) {
			firstName = null;
			lastName = null;
			this.fullname = username;
		} else {
			// Indexes 0 and 1 are read, so the split result needs at least two entries.
			String[] names = ContactUtils.splitNameParts(fullname);
			firstName = names[0];
			lastName = names[1];
			this.fullname = fullname;
		}

	}

	public Long getId() {
		return this.id;
	}

	/**
	 * Get id that is returned from phonebook contacts
	 */
	public String getPhoneBookId() {
		// Same value as getId in decimal text; e.g. id 42 gives "42".
		return String.valueOf(this.id);
	}

	public String getUsername() {
		return this.username;
	}

	public String getFullName() {
		return this.fullname;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getThumbnail() {
		return this.userPicPath;
	}

	public boolean isBlocked() {
		return this.isBlocked;
	}

	public void setBlocked(boolean blocked) {
		this.isBlocked = blocked;
	}

	public boolean isTeam() {
		return this.isTeam;
	}

	public java.util.List<String> getPhoneNumbersHashed() {
		return this.allPhonesSha256;
	}

	@Override
	public boolean equals(Object o) {
		// Two contacts are equal whenever their ids match, regardless of names, picture or blocked
		// state.
		return (this == o || ((o instanceof BasicContact) && this.id == ((BasicContact) o).id));
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its upper and lower halves, the same as
		// Long.hashCode, so equal ids give equal hashes as equals requires; e.g. id 1 hashes to 1.
		return (int) (this.id ^ (this.id >>> 32));
	}

}
