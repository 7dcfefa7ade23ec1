/*
 * Describes a media item with paths, texts, a favorite flag and a pending state, and adds default
 * methods that read it under other names, each forwarding to one accessor declared here or in
 * Media and keeping no state of its own.
 */
package com.priberio.mirage.data;

import android.widget.ImageView;

public interface Message3 extends Media
{
	public abstract String getPath2();

	public abstract void setPath(String path);
	
	public abstract String getName();
	
	public String getCaption();
	
	public String getDescription();
	
	public String getTitle2();
	
	public boolean isFavorite();
	
	public void setThumbnailPath(String path);
	
	public String getUrl2();
	
	public boolean isPending();

	public void setFavorite(boolean favorite);

	// Other names the app calls these by.

	default String getUserId() {
		return getPath();
	}

	/**
	 * Returns the same value as getUserId, since both read getPath.
	 */
	default String getServerId() {
		return getPath();
	}

	default String getPhoneNumber() {
		return getPath2();
	}

	default String getUsername() {
		return getUrl2();
	}

	default String getFullName() {
		return getTitle2();
	}

	/**
	 * getImagePath and getPictureUrl both return getUrl, so the two always agree.
	 */
	default String getImagePath() {
		return getUrl();
	}

	default String getPictureUrl() {
		return getUrl();
	}

	default boolean isBlocked() {
		return isEnabled();
	}

	default boolean isVerified() {
		return isLocked();
	}

	default void loadPicture(ImageView view) {
		loadImageInto(view);
	}
}
