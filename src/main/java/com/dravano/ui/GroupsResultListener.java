package com.dravano.ui;

import com.dravano.api.request.ResultListener;
import com.dravano.net.response.ResultListResponse;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.data.ContactRepository;

/**
 * The user's groups came in (the request stores them): they are fetched once, and the widget
 * reloads to show them.
 */
final class GroupsResultListener implements ResultListener<ResultListResponse> {
	final HomeScreen owner;
	final AppSessionPrefs val$appSessionPrefs;
	final ContactRepository val$contactRepository;

	GroupsResultListener(HomeScreen homeScreen, AppSessionPrefs appSessionPrefs, ContactRepository contactRepository) {
		this.owner = homeScreen;
		this.val$appSessionPrefs = appSessionPrefs;
		this.val$contactRepository = contactRepository;
	}

	@Override
	public final void onResult(ResultListResponse response) {
		if (response != null && response.success) {
			val$appSessionPrefs.markGroupsFetched();
			if (!val$contactRepository.getContacts().isEmpty()) {
				HomeScreen.broadcastCacheUpdate();
			}
		}
	}
}
