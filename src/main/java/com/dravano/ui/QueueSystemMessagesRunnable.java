/*
 * Queues the message records it was built with on the single SystemMessageView instance when run;
 * the home screen it holds is never read here.
 */
package com.dravano.ui;

import com.dravano.ui.widget.systemmessage.SystemMessageView;
import com.priberio.mirage.data.MediaRecord;
import java.util.List;

/**
 * System messages that came in are queued for showing.
 */
final class QueueSystemMessagesRunnable implements Runnable {
	final HomeScreen owner;
	final List<MediaRecord> val$messages;

	QueueSystemMessagesRunnable(HomeScreen homeScreen, List<MediaRecord> messages) {
		this.owner = homeScreen;
		this.val$messages = messages;
	}

	@Override
	public final void run() {
		SystemMessageView.getInstance().addMessages(val$messages, false);
	}
}
