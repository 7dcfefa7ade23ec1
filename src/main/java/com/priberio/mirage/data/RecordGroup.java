/*
 * A MediaRecord holding child records; the list is stored as given and stays null until
 * setChildren is called.
 */
package com.priberio.mirage.data;

import java.util.List;

public final class RecordGroup extends MediaRecord
{
	private List<MediaRecord> children;

	public final List<MediaRecord> getChildren()
	{
		return children;
	}

	public final void setChildren(List<MediaRecord> children)
	{
		this.children = children;
	}
}
