/*
 * Represents the current user's own profile and adds an email to Contact. The JSON constructor
 * first runs Contact's parsing. If a 'User' object is present, it then overwrites names, username,
 * email and the verified flag from it; otherwise it reads only the email from the top level.
 */
package com.dravano.entities;

import com.dravano.net.SafeJsonObject;

import java.util.List;

public class MeContact extends Contact
{

	private static final long		serialVersionUID	= -1719716462704661425L;
	private String					email;

	public static MeContact createMeContact(SafeJsonObject safeJsonObject)
	{
		return new MeContact(safeJsonObject);
	}

	public MeContact(String firstName, String lastName, String thumbnailUrl, String username, List<String> phoneNumbers, boolean isFavorite,
			boolean hasPendingMessage, String email, boolean isVerified)
	{
		// Passes null hashes so that Contact computes them from phoneNumbers.
		super(firstName, lastName, thumbnailUrl, username, phoneNumbers, null, isFavorite, hasPendingMessage, isVerified);
		this.email = email;
	}

	public MeContact(SafeJsonObject obj)
	{
		super(obj);

		if (obj.has("User"))
		{
			SafeJsonObject user = obj.optObject("User");
			if (user != null)
			{
				this.username = user.optString("username");
				this.firstName = user.optString("first_name");
				this.lastName = user.optString("last_name");
				this.email = user.optString("email_address");
				this.isVerified = user.getBoolean("is_verified");
			}
		}
		else
		{
			this.email = obj.optString("email_address");
		}
	}

	public String getEmail()
	{
		return email;
	}

}
