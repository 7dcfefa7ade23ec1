/*
 * Represents a contact taken from the device phone book. It passes all profile data to Contact and
 * adds a phone-book key of its own.
 */
package com.dravano.entities;

import java.util.List;

public class AddressBookContact extends Contact
{
	private static final long			serialVersionUID	= 862711605832080785L;
	private int		phonebookId			= 0;

	public AddressBookContact(String firstName, String lastName, String thumbnailUrl, String telephone, List<String> phoneNumbers, List<String> phoneNumbers256,
			boolean isFavorite, boolean hasPendingMessages, int phoneBookKey, boolean isVerified)
	{
		super(firstName, lastName, thumbnailUrl, telephone, phoneNumbers, phoneNumbers256, isFavorite, hasPendingMessages, isVerified);

		this.phonebookId = phoneBookKey;
	}

	/**
	 * The phone-book key replaces the hashed-number key, so equals and hashCode compare these
	 * contacts by that key.
	 */
	@Override
	public int getLocalKey()
	{
		return getPhoneBookId();
	}

	public int getPhoneBookId()
	{
		return phonebookId;
	}

	public void setPhoneBookId(int phoneBookKey)
	{
		this.phonebookId = phoneBookKey;
	}
}
