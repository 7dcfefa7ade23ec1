/*
 * Holds one stored record: id, key, url, file path and timestamp. Equality is inherited from
 * IdentifiedItem, which compares getPath, and getPath here returns the key, not the path field.
 */
package com.priberio.mirage.data;

public class MediaRecord extends IdentifiedItem
{
	private Long id;

	private String key;

	private String url;

	private String path;
	
	private long timestamp;

	public MediaRecord()
	{
	}

	public MediaRecord(final Long id, final String key, final String userId, final String path,
			final long timestamp)
	{
		this.id = id;
		this.key = key;
		// The userId argument is stored as the url.
		this.url = userId;
		this.path = path;
		this.timestamp = timestamp;
	}

	public final Long getId()
	{
		return id;
	}

	public final void setId(final Long id)
	{
		this.id = id;
	}

	/**
	 * Returns the key, so two records with the same non-empty key are equal whatever their file
	 * paths.
	 */
	@Override
	public final String getPath()
	{
		return key;
	}

	public final void setKey(final String key)
	{
		this.key = key;
	}

	public final String getUrl()
	{
		return url;
	}

	public final void setUrl(final String userId)
	{
		this.url = userId;
	}

	/**
	 * The path field is read here or through getPath3; both return the same value.
	 */
	public final String getFilePath()
	{
		return path;
	}

	public final String getPath3()
	{
		return path;
	}

	public final void setPath(final String path)
	{
		this.path = path;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}
}
