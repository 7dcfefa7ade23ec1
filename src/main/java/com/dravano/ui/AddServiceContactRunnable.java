/*
 * Bundles the ids and names of one service lookup into a runnable that the owning HomeScreen runs
 * later. Its run method either builds and saves a contact or asks the owner for the download
 * dialog, keyed by the service name.
 */
package com.dravano.ui;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

/**
 * A service's user was found: with the service's app on the device the user becomes a contact,
 * otherwise the download dialog shows.
 */
final class AddServiceContactRunnable implements Runnable {
	final HomeScreen owner;
	final String val$userId;
	final ServiceEntry val$serviceContact;
	final String val$username;
	final String val$serviceName;

	AddServiceContactRunnable(HomeScreen homeScreen, String userId, ServiceEntry serviceContact, String username, String serviceName) {
		this.owner = homeScreen;
		this.val$userId = userId;
		this.val$serviceContact = serviceContact;
		this.val$username = username;
		this.val$serviceName = serviceName;
	}

	@Override
	public final void run() {
		// A null service entry skips the install check and falls through to the download dialog,
		// the same as an app that is not installed.
		if (val$serviceContact != null && ServiceContactsManager.isPackageInstalled(GlobalContext.getInstance(), val$serviceContact.getPackageName())) {
			final Contact2 contact = new Contact2();
			contact.setUserId(val$userId);
			contact.setUsername(val$username);
			ContactRepository.getInstance().saveContact(contact);
			// The refresh flag is set on the same object after the repository has been handed it.
			contact.setSavedWithRefresh(true);
			// Called statically on HomeScreen, so it does not go through this runnable's owner.
			HomeScreen.broadcastCacheUpdate();
		} else {
			owner.showDownloadAppDialog(val$serviceName);
		}
	}
}
