/*
 * Puts the counter view and the contacts widget's counter back in their closed default. It also
 * clears the badge when the owner is refreshed.
 */
package com.dravano.ui;

import android.view.View;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.dravano.ui.contactswidget.CounterState;
import com.priberio.mirage.Refreshable;

/**
 * The inbox has closed into the counter: the counter is back in its closed default.
 */
final class CounterResetCallback implements Refreshable {
	final HomeScreen owner;
	final CounterMessagesView val$counter;

	CounterResetCallback(HomeScreen homeScreen, CounterMessagesView counter) {
		this.owner = homeScreen;
		this.val$counter = counter;
	}

	@Override
	public final void refresh() {
		owner.contactsListView.setCounterValue(0);
		val$counter.setState(CounterState.DEFAULT);
		val$counter.setOpen(false);
		// Undoes any scaling left on the counter, so it shows at full size again.
		val$counter.setScaleX(1.0f);
		val$counter.setScaleY(1.0f);
		owner.contactsListView.setCounterVisibility(View.VISIBLE);
		owner.resetCounterBadge();
	}
}
