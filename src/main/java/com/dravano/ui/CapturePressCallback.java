package com.dravano.ui;

import android.view.MotionEvent;
import android.view.View;
import com.dravano.ui.contactswidget.ContactViewHolder;
import com.dravano.ui.contactswidget.ViewPressCallback;

/**
 * Presses in the contacts widget: a hold on a contact (its long click, while the finger is down),
 * or a pull on the counter with contacts chosen in bulk mode, captures for them; the release sends.
 */
final class CapturePressCallback implements ViewPressCallback {
	final HomeScreen owner;

	CapturePressCallback(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onViewPressed(View v) {
		if (owner.touchDragging || owner.settingsWidget.isOpen() || owner.isChatOpen()
				|| (v.getTag() instanceof ContactViewHolder && !owner.touchActive)) {
			return;
		}
		owner.pendingUploads.clear();
		if (v.getTag() instanceof ContactViewHolder) {
			owner.pendingUploads.add(((ContactViewHolder) v.getTag()).contact);
		} else {
			owner.pendingUploads.addAll(owner.contactsListView.getSelectedContacts());
		}
		if (!owner.pendingUploads.isEmpty()) {
			owner.startCapture();
		}
	}

	@Override
	public final void onViewReleased(View v) {
		if (owner.touchDragging) {
			owner.dispatchTouchAction(MotionEvent.ACTION_UP);
		}
	}
}
