/*
 * Describes one message: its server ID, media type, image and video URLs, text, contact and
 * creation time. Constructors take either explicit values or a JSON object. The media type is
 * stored as the deprecated MessageType enum and mapped back to MediaType when read. The creation
 * time is kept as a UTC 'yyyy-MM-dd HH:mm:ss' string and converted to epoch milliseconds through
 * one shared formatter.
 */
package com.dravano.entities;

import android.text.TextUtils;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.priberio.mirage.data.MediaType;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.UnsupportedMessageException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * A class containing information about a message
 */
public class Message implements Serializable
{
	private static final String		TAG					= "Message";

	private static final long		serialVersionUID	= -7171939045427419510L;
	/**
	 * Shared by every instance. The formatter is set to UTC when the class loads, for both
	 * formatting and parsing.
	 */
	private static final SimpleDateFormat sDateFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final TimeZone	sTimeZone			= TimeZone.getTimeZone("UTC");

	static
	{
		sDateFormat.setTimeZone(sTimeZone);
	}

	private boolean					isInTutorial;
	private final MessageType		type;
	private String					timeStamp;
	private final String			id;
	private final String			thumbUrl;
	private final String			videoUrl;
	private final String			text;
	private Contact					contact;

	@Deprecated
	public enum MessageType
	{
		PHOTO, VIDEO, SCREENSHOT, VIDEOTEXT, TEXT
	}

	public Message(Contact contact, String id, MediaType messageType, String thumbUrl, String videoUrl, String text, String created)
	{
		this.contact = contact;
		this.id = id;
		this.thumbUrl = thumbUrl;
		this.videoUrl = videoUrl;
		this.type = toMessageType(messageType);
		this.text = text;
		this.timeStamp = created;
	}

	public Message(Contact contact, String id, MediaType messageType, String thumbUrl, String videoUrl, String text, long created)
	{
		this.contact = contact;
		this.id = id;
		this.thumbUrl = thumbUrl;
		this.videoUrl = videoUrl;
		this.type = toMessageType(messageType);
		this.text = text;
		// Converts epoch milliseconds to the UTC text form; for example, 0 becomes '1970-01-01
		// 00:00:00'.
		this.timeStamp = sDateFormat.format(new Date(created));
	}

	/**
	 * Use this constructor in case data was retrieved from JSON object 
	 * @param contact
	 * @param messageObj
	 * @throws UnsupportedMessageException
	 * @throws JSONException
	 */
	public Message(Contact contact, SafeJsonObject messageObj) throws UnsupportedMessageException, JSONException
	{
		this.contact = contact;
		id = messageObj.getString("id");

		MediaType messageType = MediaType.fromValue(messageObj.optString("type"));

		this.type = toMessageType(messageType);

		this.text = messageObj.optString("text");
		this.timeStamp = messageObj.optString("created_at");

		thumbUrl = messageObj.getObject("assets").getString("image");

		// The video URL is read only for VIDEO and VOICE messages; every other type stores null.
		if (messageType == MediaType.VIDEO || messageType == MediaType.VOICE)
		{
			videoUrl = messageObj.getObject("assets").getString("video");
		}
		else
		{
			videoUrl = null;
		}
	}

	/**
	 * VOICE maps to VIDEOTEXT, and getMessageType maps it back. A MediaType outside these five
	 * cases gives null, and a null argument makes the switch throw NullPointerException.
	 */
	private static MessageType toMessageType(MediaType messageType)
	{
		MessageType type = null;
		switch (messageType)
		{
		case SCREENSHOT:
			type = MessageType.SCREENSHOT;
			break;
		case PHOTO:
			type = MessageType.PHOTO;
			break;
		case VIDEO:
			type = MessageType.VIDEO;
			break;
		case VOICE:
			type = MessageType.VIDEOTEXT;
			break;
		case TEXT:
			type = MessageType.TEXT;
			break;
		}

		return type;
	}

	/**
	 * Reverse of toMessageType; a null stored type makes this switch throw NullPointerException.
	 */
	public MediaType getMessageType()
	{
		MediaType messageType = null;

		switch (type)
		{
		case SCREENSHOT:
			messageType = MediaType.SCREENSHOT;
			break;
		case PHOTO:
			messageType = MediaType.PHOTO;
			break;
		case VIDEO:
			messageType = MediaType.VIDEO;
			break;
		case VIDEOTEXT:
			messageType = MediaType.VOICE;
			break;
		case TEXT:
			messageType = MediaType.TEXT;
			break;
		}

		return messageType;
	}

	public Contact getContact()
	{
		return contact;
	}

	public void setContact(Contact contact)
	{
		this.contact = contact;
	}

	/**
	 * Casts the Message3 to Contact, which throws ClassCastException if the object is not a
	 * Contact at runtime.
	 */
	public void setContact(Message3 message)
	{
		this.contact = (Contact) message;
	}

	public String getMirageId()
	{
		return id;
	}

	public String getThumbnail()
	{
		return thumbUrl;
	}

	public String getVideo()
	{
		return videoUrl;
	}

	public String getText()
	{
		return text;
	}

	public void setInTutorial(boolean isInTutorial)
	{
		this.isInTutorial = isInTutorial;
	}

	public boolean isInTutorial()
	{
		return isInTutorial;
	}

	/**
	 * Returns 0 for null or empty input and for text that fails to parse, so that result looks the
	 * same as the epoch itself. For example, '1970-01-01 00:00:01' gives 1000. The time zone is
	 * set again before each parse on the shared formatter.
	 */
	public static long parseDate(String date)
	{
		long time = 0;

		if (!TextUtils.isEmpty(date))
		{
			try
			{
				sDateFormat.setTimeZone(sTimeZone);
				time = sDateFormat.parse(date).getTime();
			}
			catch (ParseException e)
			{
				LogUtil.logError(TAG, e);
			}
		}

		return time;
	}

	/**
	 * Parses the stored text on each call, so a timestamp in another format gives 0.
	 */
	public long getCreated()
	{
		return parseDate(timeStamp);
	}

	public boolean isVideo()
	{
		return MessageType.VIDEO == type;
	}

	public void setCreated(long created)
	{
		// Stored in the same format as the server's dates
		this.timeStamp = sDateFormat.format(new Date(created));

	}

	/**
	 * Stores the text without checking it; getCreated later returns 0 if it does not match the
	 * expected format.
	 */
	public void setCreated(String textTimestamp)
	{
		this.timeStamp = textTimestamp;
	}

	/**
	 * Goes through getMessageType, so it throws if the stored type is null.
	 */
	public String getType()
	{
		return getMessageType().getValue();
	}

	public boolean isPhoto()
	{
		return MessageType.PHOTO == type;
	}

	public boolean isText()
	{
		return MessageType.TEXT == type;
	}

}
