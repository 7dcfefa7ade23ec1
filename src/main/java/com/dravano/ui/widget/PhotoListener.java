package com.dravano.ui.widget;

/**
 * Told when the photo of a ProfileScreenMainView is tapped.
 */
public interface PhotoListener {

	void onPhotoClicked();
}
