package com.dravano.ui;

import android.net.Uri;
import com.dravano.ui.photo.picker.PhotoPickerCallback;

/**
 * A picture the settings widget asked the camera for: it goes to the invite image.
 */
final class HomeScreen$15 implements PhotoPickerCallback {
	final HomeScreen owner;

	HomeScreen$15(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onPhotoReady(Uri uri) {
		if (uri != null) {
			owner.settingsWidget.handleSharedImage(uri);
		}
	}

	@Override
	public final void onPhotoLoading() {
	}
}
