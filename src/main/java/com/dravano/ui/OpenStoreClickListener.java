/*
 * Sends the user to a service's store page, found by service name when the click happens.
 */
package com.dravano.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;

/**
 * Opens the store page of a service's app.
 */
final class OpenStoreClickListener implements View.OnClickListener {
	final HomeScreen owner;
	final String val$serviceName;

	OpenStoreClickListener(HomeScreen homeScreen, String serviceName) {
		this.owner = homeScreen;
		this.val$serviceName = serviceName;
	}

	@Override
	public final void onClick(View v) {
		// The lookup runs on each click. An unknown service or one with no store link makes the
		// click do nothing.
		final ServiceEntry service = ServiceContactsManager.getInstance().getService(val$serviceName);
		if (service != null && service.getStoreLink() != null) {
			try {
				// The intent starts from the owner activity. If nothing on the device can view the
				// link, the click is ignored.
				owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.getStoreLink())));
			} catch (ActivityNotFoundException e) {
				// no app on the device opens store links
			}
		}
	}
}
