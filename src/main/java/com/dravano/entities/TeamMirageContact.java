/*
 * Builds a fixed built-in contact whose names come from string resources and whose thumbnail is an
 * android.resource URI to a bundled drawable. It has empty phone lists and is marked as a
 * favorite. Its local key is the hash of a constant ID, so every instance is equal to every other.
 */
package com.dravano.entities;

import android.content.Context;
import android.content.res.Resources;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;

import java.util.ArrayList;

public class TeamMirageContact extends Contact
{

	private static final String		ID					= "_teamUser";
	private static final String		ID_OLD					= "Team Mirage";

	private static final long	serialVersionUID	= -3739870355300046394L;

	public TeamMirageContact()
	{
		super();

		Context context = GlobalContext.getInstance();
		Resources res = context.getResources();
		String firstName = res.getString(R.string.team_mirage_first_name);
		String lastName = res.getString(R.string.team_mirage_last_name);

		setFirstName(firstName);
		setLastName(lastName);

		setUsername("");
		setThumbnail("android.resource://" + context.getPackageName() + "/" + R.drawable.profile_pic_mirageteam);

		setMirageId(ID);
		setPhoneNumbersHashed(new ArrayList<String>());
		setPhoneNumbers(new ArrayList<String>());

		this.setFavorite(true);
	}

	@Override
	public int getLocalKey()
	{
		return ID.hashCode();
	}

}
