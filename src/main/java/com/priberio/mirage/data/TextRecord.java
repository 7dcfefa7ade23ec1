/*
 * A MediaRecord carrying a text body, null until setText is called.
 */
package com.priberio.mirage.data;

public final class TextRecord extends MediaRecord
{
	private String text;
	
	public final String getText()
	{
		return text;
	}

	public final void setText(String text)
	{
		this.text = text;
	}
}
