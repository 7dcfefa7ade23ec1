/*
 * Forwards every change notification from the observed content to the owning service, which then
 * decides whether to sync now or retry later.
 */
package com.priberio.mirage.contacts;

import android.database.ContentObserver;
import android.os.Handler;

final class ContactChangeObserver extends ContentObserver {

	final ContactProviderChangedService service;

	public ContactChangeObserver(ContactProviderChangedService service, Handler handler) {
		super(handler);
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		service.scheduleSync();
	}

}
