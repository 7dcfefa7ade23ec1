/*
 * Gives items an identity by path: two items whose paths are both non-empty are equal exactly when
 * the paths match, and otherwise DataSource's equals decides.
 */
package com.priberio.mirage.data;

import android.text.TextUtils;

public abstract class IdentifiedItem extends DataSource
{
	public abstract String getPath();

	@Override
	public boolean equals(final Object o) 
	{
		boolean equals = this == o;
		if (!equals) 
		{
			if (o instanceof IdentifiedItem) 
			{
				IdentifiedItem other = (IdentifiedItem) o;
				String path = getPath();
				String otherPath = other.getPath();
				// TextUtils.isEmpty also covers null, so if either path is null or empty the path
				// check is skipped.
				if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(otherPath)) {
					return TextUtils.equals(path, otherPath);
				}
			}
			equals = super.equals(o);
		}
		return equals;
	}
}
