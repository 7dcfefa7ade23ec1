package com.priberio.mirage.contacts;

import com.priberio.mirage.data.Message3;

import java.util.List;

/**
 * Contact with phone numbers and a phone book ID
 */
public interface MutableContact extends Message3 {

	/**
	 * Get the set of phone numbers associated with the contact
	 * @return List of Strings, possibly empty
	 */
	List<String> getPhoneNumbers();

	/**
	 * Set the set of phone numbers associated with the contact
	 * @param pn List of Strings, possibly null
	 */
	void setPhoneNumbers(List<String> pn);

	/**
	 * Get the contact ID within the common phone book
	 * @return String ID, possibly empty
	 */
	String getContactId();
	
	/**
	 * Get the list of keys used for search.
	 * @return List of search keys
	 */
	List<String> getSearchKeys();

}
