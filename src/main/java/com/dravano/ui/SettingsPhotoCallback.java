package com.dravano.ui;

import android.net.Uri;
import com.dravano.ui.photo.picker.PhotoPickerCallback;

/**
 * A picture the settings widget asked the camera for: it goes to the invite image.
 */
final class SettingsPhotoCallback implements PhotoPickerCallback {
	final HomeScreen owner;

	SettingsPhotoCallback(HomeScreen homeScreen) {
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
