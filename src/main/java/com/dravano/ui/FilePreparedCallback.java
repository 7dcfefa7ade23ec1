/*
 * Forwards a refresh to the activity's UI thread as a PlayPreparedFileRunnable built from this
 * callback. The fields below are what that runnable works with.
 */
package com.dravano.ui;

import android.app.Activity;

import com.dravano.ui.dialog.LoadingDialog;
import com.priberio.mirage.Refreshable;

final class FilePreparedCallback implements Refreshable {
	final ConsumptionFragment	owner;
	final Activity				activity;
	final String				content;
	final LoadingDialog			val$loadingController;
	
	FilePreparedCallback(ConsumptionFragment consumptionFragment, Activity activity, String content, LoadingDialog loadingDialog) {
		this.owner = consumptionFragment;
		this.activity = activity;
		this.content = content;
		this.val$loadingController = loadingDialog;
	}
	
	@Override
	public final void refresh() {
		// The work is posted to the activity's UI thread whatever thread refresh runs on.
		activity.runOnUiThread( new PlayPreparedFileRunnable(this) );
	}
}
