/*
 * Declares an attachment's accessors plus one setter for its parent message; getThread returns the
 * owning item as a Media.
 */
package com.priberio.mirage.data;

public interface Attachment
{
	public String getUri();

	public MediaType getType();

	public String getPath();

	public Message3 getParentMessage();

	public void setMessage(Message3 message);

	public long getSize();
	
	public String getMimeType();
	
	public boolean isEncrypted();
	
	public Media getThread();
}
