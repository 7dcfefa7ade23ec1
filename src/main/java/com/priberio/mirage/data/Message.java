package com.priberio.mirage.data;

/**
 * A piece of media sent in a thread, with a local file path, thumbnail and caption.
 */
public interface Message extends Media
{
	public abstract String getLocalPath();

	public abstract void setPath(String path);
	
	public abstract String getName();
	
	public String getCaption();
	
	public String getDescription();
	
	public String getDisplayTitle();
	
	public boolean isFavorite();
	
	public void setThumbnailPath(String path);
	
	public String getMediaUrl();
	
	public boolean isPending();
}
