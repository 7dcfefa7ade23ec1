/*
 * Checked exception that MediaType.fromValue throws for a type string it does not know.
 */
package com.priberio.mirage.data;

public final class UnsupportedMessageException extends Exception {
	public UnsupportedMessageException(final String msg) {
		super(msg);		
	}
}
