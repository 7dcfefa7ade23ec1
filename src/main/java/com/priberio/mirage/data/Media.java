/*
 * Declares what the UI needs from a displayable item: title, label, id, url, image loading, and
 * saved, hidden, pinned, loaded, locked and enabled flags. Saved state also carries a timestamp;
 * ThumbnailItem treats any non-zero getSavedAt as saved.
 */
package com.priberio.mirage.data;

import android.widget.ImageView;

import java.util.List;

public interface Media
{
	public abstract String getTitle();

	public abstract String getLabel();

	public abstract Long getId();

	public abstract String getUrl();

	/**
	 * Loads the thumbnail into the image view.
	 * 
	 * @param view
	 */
	public abstract void refreshImage(ImageView view);

	public void loadImageInto(ImageView view);

	/**
	 * Sets the saved state and refreshes this item.
	 * 
	 * @param saved
	 */
	public void setSavedWithRefresh(boolean saved);

	public abstract void setSaved(boolean saved);

	public abstract boolean isEnabled();

	public abstract boolean isSaved();

	public abstract boolean isLocked();

	public abstract boolean isHidden();

	public void setHidden(boolean hidden);

	public abstract String getPath();

	public abstract List<? extends Attachment> getAttachments();

	public boolean isLoaded();

	public void setLoaded(boolean isLoaded);

	public abstract void setPinned(boolean pinned);
	
	long getSavedAt();
	
	void setSavedAt(long savedAt);

	/**
	 * Defaults to the title unless an implementer overrides it.
	 */
	default String getDisplayName() {
		return getTitle();
	}

	/**
	 * Defaults to getUrl, so the image url and the item url are the same unless this is
	 * overridden.
	 */
	default String getImageUrl() {
		return getUrl();
	}
}
