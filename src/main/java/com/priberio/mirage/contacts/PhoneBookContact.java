package com.priberio.mirage.contacts;

import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.log.LogUtil;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class PhoneBookContact extends Contact2 implements MutableContact, Serializable {

	private static final long serialVersionUID = 2998615110643112704L;
	private final List<String> pn;
	/**
	 * ph turns true once numbers are set, which stops the lazy load in getPhoneNumbers.
	 */
	private boolean ph;

	/**
	 * Ctor
	 */
	public PhoneBookContact() {
		this.pn = new ArrayList<String>();
	}

	@Override
	public List<String> getPhoneNumbers() {
		//check if need to load the phone numbers from phone - might not be sync'd yet
		if (!ph && !TextUtils.isEmpty(getContactId())) {
			ContactUtils.loadContactNumbers(this);
		}

		// The internal list itself is returned. Edits made through it bypass the number hashes.
		return pn;
	}

	@Override
	public void setPhoneNumbers(List<String> pn2) {
		// Passing the list from getPhoneNumbers is copied first, so clearing keeps its numbers.
		if (pn2 == pn) {
			pn2 = new ArrayList<String>(pn2);
		}
		pn.clear();

		//reset the contact's number hashes, and fill them out later on
		setNumbers(null);

		//mark the numbers as already loaded
		ph = true;

		if (null != pn2 && !pn2.isEmpty()) {
			//set the numbers for the contact
			pn.addAll(pn2);

			//calculate and set matching hashes
			try {
				final List<String> hn = new ArrayList<String>(pn2.size());
				for (final String n : pn2) {
					hn.add(ContactUtils.hashPhoneNumber(n));
				}

				setNumbers(hn);

			} catch (NoSuchAlgorithmException e) {
				// On hash failure the numbers are kept but the hashes stay null.
				LogUtil.logError("PhoneBookContact", e);
			}
		}
	}

	@Override
	public List<String> getSearchKeys() {
		return super.getSearchKeys();
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;

		} else if (null != that && that instanceof MutableContact && !TextUtils.isEmpty(getContactId())) {
			final MutableContact m = (MutableContact) that;
			// Any MutableContact with the same non-empty contact ID is equal.
			return TextUtils.equals(getContactId(), m.getContactId());
		}

		return super.equals(that);
	}

	@Override
	public String getTitle() {
		//see if contact has a real name
		final String n = resolveName();
		if (TextUtils.isEmpty(n)) {
			//contact is nameless - might have a real number
			String n2 = null;

			// This call may trigger the lazy number load. The first number is used.
			final List<String> pn = getPhoneNumbers();
			if (!pn.isEmpty()) {
				n2 = pn.get(0);
			}

			if (TextUtils.isEmpty(n2)) {
				//no name and no number - return the "No name" placeholder
				return GlobalContext.getInstance().getString(R.string.profile_no_name);

			} else {
				//use the extracted phone number
				return n2;
			}

		} else {
			//return the real name
			return n;
		}
	}

}
