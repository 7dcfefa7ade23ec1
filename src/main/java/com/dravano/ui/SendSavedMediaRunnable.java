package com.dravano.ui;

import android.net.Uri;
import com.dravano.enummap.BitmapUtil;
import java.util.List;

/**
 * A captured picture was saved: it is sent to the capture's recipients.
 */
final class SendSavedMediaRunnable implements Runnable {
	final HomeScreen owner;
	final Uri val$uri;
	final List val$mediaList;

	SendSavedMediaRunnable(HomeScreen homeScreen, Uri uri, List mediaList) {
		this.owner = homeScreen;
		this.val$uri = uri;
		this.val$mediaList = mediaList;
	}

	@Override
	public final void run() {
		owner.sendMessage(BitmapUtil.getPathFromUri(owner, val$uri), val$mediaList, true);
	}
}
