/*
 * Looks up the view the contacts list now shows for the stored item and, if one exists, calls the
 * stored click listener with it; with no cell, nothing runs.
 */
package com.dravano.ui;

import android.view.View;
import com.priberio.mirage.data.Media;

/**
 * Runs a contact's action with the contact's cell.
 */
final class RunContactActionRunnable implements Runnable {
	final HomeScreen owner;
	final Media val$item;
	final View.OnClickListener val$listener;

	RunContactActionRunnable(HomeScreen homeScreen, Media item, View.OnClickListener listener) {
		this.owner = homeScreen;
		this.val$item = item;
		this.val$listener = listener;
	}

	@Override
	public final void run() {
		final View view = owner.contactsListView.contactView(val$item);
		if (view != null) {
			val$listener.onClick(view);
		}
	}
}
