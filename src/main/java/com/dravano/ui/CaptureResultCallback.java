/*
 * Turns capture results into calls on the owning HomeScreen. Recipients come from its
 * pendingUploads list, read when a result arrives.
 */
package com.dravano.ui;

import android.net.Uri;
import com.dravano.camera.effects.ResultCallback;
import com.priberio.mirage.data.Media;
import java.util.ArrayList;
import java.util.List;

/**
 * Ends of captures: a saved capture goes to its recipients; one cut short by a phone call is
 * thrown away.
 */
final class CaptureResultCallback implements ResultCallback {
	final HomeScreen owner;

	CaptureResultCallback(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	/**
	 * Copies the list so that a later press, which clears pendingUploads, cannot change whom this
	 * capture goes to.
	 */
	private List<Media> takeRecipients() {
		return new ArrayList<Media>(owner.pendingUploads);
	}

	@Override
	public final void onFailure(String path) {
		owner.deleteMediaFile(null, path);
		if (owner.captureController != null) {
			owner.captureController.clearVideoBeforePhoneCall();
		}
	}

	@Override
	public final void onPathResult(final String path) {
		// The copy is taken now, on the calling thread, rather than when the UI thread gets to the
		// send.
		final List<Media> recipients = takeRecipients();
		owner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				owner.sendMessage(path, recipients, true);
			}
		});
	}

	@Override
	public final void onUriResult(Uri uri) {
		owner.onMediaSaved(uri, takeRecipients());
	}
}
