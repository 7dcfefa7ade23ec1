/*
 * Declares setters for an envelope's time range, size, message and thread; only the message can be
 * read back.
 */
package com.priberio.mirage.data;

public interface Envelope
{

	void setEndTime(long endTime);

	void setMessage(Message3 m);

	void setStartTime(long startTime);

	void setThread(MessageThread mt);

	void setSize(long size);

	Message3 getMessage();
	

	

}
