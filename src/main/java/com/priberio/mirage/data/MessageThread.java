/*
 * Extends Media with thread data: member ids, muted and closed flags, messages, replies and an
 * owner message, plus an Envelope lookup for a given message.
 */
package com.priberio.mirage.data;

import java.util.List;

public interface MessageThread extends Media
{
	public abstract Envelope getReply(Message3 msg);
	
	public abstract int[] getMemberIds();
	
	public abstract boolean isMuted();
	
	public abstract boolean isClosed();
	
	public abstract List<? extends Message3> getMessages();
	
	public abstract List<? extends Envelope> getReplies();
	
	public abstract Message3 getOwner();
	
	public abstract void setTimestamp(long timestamp);

	/**
	 * Both getName and getKey default to the title unless an implementer overrides them.
	 */
	default String getName() {
		return getTitle();
	}

	default String getKey() {
		return getTitle();
	}
	
}
