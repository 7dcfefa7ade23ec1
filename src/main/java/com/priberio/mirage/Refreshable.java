/*
 * Declares a single no-argument refresh callback for implementers to supply.
 */
package com.priberio.mirage;

public interface Refreshable {
	void refresh();
}
