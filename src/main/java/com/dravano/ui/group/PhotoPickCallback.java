/*
 * Receives the picked photo. While it loads, the photo progress dialog is shown with cancel
 * behavior (true, false). When the photo is ready, the dialog is dismissed and reset to the
 * (false, false) that onCreateView set. The photo is then shown and Save is enabled if the name is
 * valid.
 */
package com.dravano.ui.group;

import android.net.Uri;

import com.dravano.ui.photo.picker.PhotoPickerCallback;

final class PhotoPickCallback implements PhotoPickerCallback {
	
	final EditGroupFragment fragment;
	
	PhotoPickCallback(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPhotoReady(Uri uri) {
		fragment.photoProgress.cancel();
		fragment.photoProgress.setCancelBehavior(false, false);
		fragment.profileView.setPhoto(uri);
		fragment.setSaveEnabled(true);
	}

	@Override
	public final void onPhotoLoading() {
		fragment.photoProgress.setCancelBehavior(true, false);
		fragment.photoProgress.show();
	}
}
