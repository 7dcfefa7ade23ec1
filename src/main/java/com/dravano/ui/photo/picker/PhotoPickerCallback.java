package com.dravano.ui.photo.picker;

import android.net.Uri;

/**
 * Receives a photo picked through CameraLauncher: onPhotoLoading while it is being prepared, then
 * onPhotoReady with the prepared local copy.
 */
public interface PhotoPickerCallback {

	void onPhotoReady(Uri uri);

	void onPhotoLoading();
}
