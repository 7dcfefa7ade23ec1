/*
 * Runnable that opens a reply to the fragment's sender through the home screen's replyController.
 * The current user is read when it runs, not when it is built.
 */
package com.dravano.ui;

final class OpenReplyRunnable implements Runnable {
	final ConsumptionFragment owner;
	final HomeScreen          val$homeScreen;
	
	OpenReplyRunnable(ConsumptionFragment consumptionFragment, HomeScreen homeScreen) {
		this.owner = consumptionFragment;
		this.val$homeScreen = homeScreen;
	}
	
	@Override
	public final void run() {
		this.val$homeScreen.replyController.openReply( this.owner.sender, this.val$homeScreen.getCurrentUser() );
	}
}
