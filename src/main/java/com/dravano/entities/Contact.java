/*
 * Holds one person's profile: names, username, server ID, thumbnail, phone numbers and their
 * SHA-256 hashes. It is built either from a server JSON object or from explicit values. Identity
 * comes from getLocalKey, which by default is the hashCode of the hashed-number list; equals,
 * hashCode and getId all go through it, and subclasses override it. The update methods copy fields
 * from another instance, with set rules for which current values are kept. The render-animation
 * enum and the integer codes from RenderAnimationCodes are kept in step by a pair of mapping
 * switches.
 */
package com.dravano.entities;

import android.text.TextUtils;
import android.util.Log;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.priberio.mirage.animation.RenderAnimationCodes;
import com.priberio.mirage.contacts.ContactUtils;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Contact implements Serializable
{
	private static final String		TAG					= "Contact";

	private static final long		serialVersionUID	= 6857356877722420227L;
	private int						placeHolderColor	= 0;													//default color
	private RenderAnimation			showAnimations		= RenderAnimation.NONE;									//default setting
	protected String				firstName;
	protected String				lastName;
	protected String				username;                                                                         // Mirage username
	private List<String>			phoneNumbers;
	/**
	 * Hashed phone numbers. The list's hashCode is the default identity key, and its first element
	 * is what getTelephone returns.
	 */
	private List<String>			allPhonesSha256;
	private boolean					isFavorite;
	private String					thumbnail;
	private boolean					hasPendingMessage;
	private boolean					isBlocked;
	protected String				contactId;			//mirage ID #
	private boolean					isSendingMessageInProcess;
	protected boolean				isVerified;
	protected boolean				isIgnored;

	public static enum				RenderAnimation		{
															SCALE_IN,
															SCALE_OUT,
															NONE
														}

	public Contact()
	{

	}

	/**
	 * Any exception is logged and stops parsing, so fields after the failing read keep their
	 * defaults and a partly filled contact results. The 'telephone' value becomes the single entry
	 * of the hashed list, and phoneNumbers stays null.
	 */
	public Contact(SafeJsonObject obj)
	{
		try
		{
			contactId = obj.optString("id");
			allPhonesSha256 = new ArrayList<String>(1);
			allPhonesSha256.add(obj.optString("telephone"));
			SafeJsonObject thumbs = obj.optObject("thumbnails");
			if (thumbs != null)
			{
				parseThumb(thumbs);
			}
			firstName = obj.optString("first_name");
			lastName = obj.optString("last_name");
			username = obj.optString("username");
			isBlocked = obj.getBoolean("is_blocked");
			isVerified = obj.getBoolean("is_verified");
			isIgnored = obj.getBoolean("ignore_recipient");
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while parsing contact", e);
		}
	}

	public Contact(String firstName, String lastName, String thumbnailUrl, String username, List<String> phoneNumbers, List<String> phoneNumbers256, boolean isFavorite,
			boolean hasPendingMessages, boolean isVerify)
	{
		this.firstName = firstName;
		// A null last name becomes an empty string, while a null first name is kept as null.
		this.lastName = lastName != null ? lastName : "";
		this.username = username;
		this.phoneNumbers = phoneNumbers;
		this.allPhonesSha256 = phoneNumbers256;
		this.isFavorite = isFavorite;
		this.thumbnail = thumbnailUrl;
		this.hasPendingMessage = hasPendingMessages;
		this.isVerified = isVerify;

		// If we have an array of phone numbers but not the hashed ones, we calculate the hashes.
		if (phoneNumbers256 == null && phoneNumbers != null)
		{
			int size = phoneNumbers.size();
			List<String> sha256Temp = new ArrayList<String>(size);
			// If the hash algorithm is unavailable, the error is logged and allPhonesSha256 stays
			// null, so getHashedId returns -1.
			try
			{
				for (String phoneNumber : phoneNumbers)
				{
					sha256Temp.add(ContactUtils.hashPhoneNumber(phoneNumber));
				}

				this.allPhonesSha256 = sha256Temp;
			}
			catch (NoSuchAlgorithmException e)
			{
				LogUtil.logError(TAG, e);
			}
		}
	}

	/**
	 * Builds the URL as prefix + size + '.' + ext, taking the second size entry unless the array
	 * has exactly one. For example, prefix 'p/', sizes ['s','m'] and ext 'jpg' give 'p/m.jpg'. An
	 * empty array makes get(1) throw; the exception is logged and the thumbnail is left unchanged.
	 */
	protected void parseThumb(SafeJsonObject thumbObj)
	{
		try
		{
			String thumbPrefix = thumbObj.optString("prefix");
			String thumbExt = thumbObj.optString("ext");
			JSONArray jar = thumbObj.optArray("sizes");
			if (jar != null)
			{
				thumbnail = new StringBuilder(thumbPrefix).append(jar.length() == 1 ? jar.get(0) : jar.get(1)).append('.').append(thumbExt).toString();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to parse user thumbs", e);
		}
	}

	/**
	 * Names are copied only when updateFirstLast is set. The thumbnail is copied when this one is
	 * empty, or when forceCreate is set and the incoming one is non-empty. Phone lists, hashes,
	 * server ID and the blocked flag are always copied, even when null. Username is copied only if
	 * non-empty, and isVerified only with forceCreate. Replacing the hashes can change the default
	 * local key and therefore hashCode.
	 */
	private void update(Contact that, boolean updateFirstLast, boolean forceCreate)
	{
		if (updateFirstLast)
		{
			this.setFirstName(that.getFirstName());
			this.setLastName(that.getLastName());
		}

		if ((forceCreate && !TextUtils.isEmpty(that.getThumbnail())) || TextUtils.isEmpty(thumbnail))
		{
			this.setThumbnail(that.getThumbnail());
		}

		this.setPhoneNumbers(that.getPhoneNumbers());
		this.setPhoneNumbersHashed(that.getPhoneNumbersHashed());
		this.setMirageId(that.getMirageId());

		this.setBlocked(that.isBlocked());

		if (!TextUtils.isEmpty(that.getUsername()))
		{
			this.setUsername(that.getUsername());
		}

		if (forceCreate)
		{
			this.isVerified = that.isVerified();
		}
	}

	/**
	 * Soft merge: keeps the current thumbnail if one is set and leaves isVerified unchanged.
	 */
	public void update(Contact that, boolean updateFirstLast)
	{
		update(that, updateFirstLast, false);
	}

	/**
	 * Full merge without names: a non-empty incoming thumbnail replaces the current one, and
	 * isVerified is copied.
	 */
	public void update(Contact that)
	{
		update(that, false, true);
	}

	public String getMirageId()
	{
		return contactId;
	}

	public void setMirageId(String userMirageId)
	{
		this.contactId = userMirageId;
	}

	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public boolean isFavorite()
	{
		return isFavorite;
	}

	public boolean isBlocked()
	{
		return isBlocked;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getUsername()
	{
		return username;
	}

	public List<String> getPhoneNumbers()
	{
		return phoneNumbers;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public void setPhoneNumbers(List<String> phoneNumbers)
	{
		this.phoneNumbers = phoneNumbers;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setBlocked(boolean isBlocked)
	{
		this.isBlocked = isBlocked;
	}

	/**
	 * Returns -1 when there are no hashes; otherwise it returns List.hashCode. That value depends
	 * on element order, so the same numbers in another order give a different key.
	 */
	public int getHashedId()
	{
		return allPhonesSha256 == null ? -1 : allPhonesSha256.hashCode();
	}

	public List<String> getPhoneNumbersHashed()
	{
		return allPhonesSha256;
	}

	public void setPhoneNumbersHashed(List<String> phoneNumbersHashed)
	{
		this.allPhonesSha256 = phoneNumbersHashed;
	}

	public int getLocalKey()
	{
		return getHashedId();
	}

	/**
	 * Equality is key equality only, and it works across subclasses. For example, two contacts
	 * with null hash lists both have key -1 and are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null) return false;
		if (!(o instanceof Contact)) return false;

		Contact that = (Contact) o;
		return this.getLocalKey() == that.getLocalKey();
	}

	@Override
	public int hashCode()
	{
		return getLocalKey();
	}

	public boolean isSending()
	{
		return isSendingMessageInProcess;
	}

	public boolean isIgnored()
	{
		return isIgnored;
	}

	/**
	 * An indication that we are in the process of sending a message to this contact.
	 * @param value
	 */
	public void setSending(boolean value)
	{
		isSendingMessageInProcess = value;
	}

	public void setIgnored(boolean isIgnored)
	{
		this.isIgnored = isIgnored;
	}

	public void setColorPlaceHolder(int placeHolderColor)
	{
		this.placeHolderColor = placeHolderColor;
	}

	public int getColorPlaceHolder()
	{
		return placeHolderColor;
	}

	/** 
	 * @deprecated should set/get the animation to show via the code using: RenderAnimationCodes (see setRenderAnimationCode()/getRenderAnimationCode())
	 * @param renderedAnimations
	 */
	@Deprecated
	public void setRenderAnimation(RenderAnimation renderedAnimations)
	{
		showAnimations = renderedAnimations;
	}

	/** 
	 * @deprecated should set/get the animation to show via the code using: RenderAnimationCodes (see setRenderAnimationCode()/getRenderAnimationCode())
	 */
	@Deprecated
	public RenderAnimation getRenderAnimations()
	{
		return showAnimations;
	}

	/**
	 * Maps the enum to its RenderAnimationCodes value; NONE gives RenderAnimationCodes.NONE.
	 */
	public int getRenderAnimationCode()
	{
		int renderAnimationCode = RenderAnimationCodes.NONE;

		switch (showAnimations)
		{
		case SCALE_IN:
			renderAnimationCode = RenderAnimationCodes.SCALE_IN;
			break;
		case SCALE_OUT:
			renderAnimationCode = RenderAnimationCodes.SCALE_OUT;
			break;
		case NONE:
		default:
			break;
		}
		return renderAnimationCode;
	}

	/**
	 * Inverse of getRenderAnimationCode; any code not listed falls back to NONE instead of
	 * failing.
	 */
	public void setRenderAnimationCode(int renderAnimationCode)
	{
		switch (renderAnimationCode)
		{
		case RenderAnimationCodes.SCALE_IN:
			showAnimations = Contact.RenderAnimation.SCALE_IN;
			break;
		case RenderAnimationCodes.SCALE_OUT:
			showAnimations = Contact.RenderAnimation.SCALE_OUT;
			break;
		case RenderAnimationCodes.NONE:
		default:
			showAnimations = Contact.RenderAnimation.NONE;
			break;
		}
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public boolean isVerified()
	{
		return isVerified;
	}

	/**
	 * Widens the int key to long, so a key of -1 becomes -1L.
	 */
	public Long getId()
	{
		return (long) getLocalKey();
	}

	/**
	 * Returns the first hashed entry, which for JSON-built contacts is the server's 'telephone'
	 * value rather than an entry of phoneNumbers; returns null when the list is null or empty.
	 */
	public String getTelephone()
	{
		if (this.allPhonesSha256 != null && !this.allPhonesSha256.isEmpty())
		{
			return this.allPhonesSha256.get(0);
		}

		return null;
	}
}
