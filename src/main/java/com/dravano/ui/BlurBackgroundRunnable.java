package com.dravano.ui;

import android.graphics.Bitmap;
import com.dravano.camera.RelativeLayoutThatCanCoverWithBitmap;
import com.dravano.camera.effects.BitmapUtils;

/**
 * Covers the main container with a blurred picture of itself, then has the preview's own cover
 * removed.
 */
final class BlurBackgroundRunnable implements Runnable {
	final HomeScreen owner;
	final RelativeLayoutThatCanCoverWithBitmap val$container;

	BlurBackgroundRunnable(HomeScreen homeScreen, RelativeLayoutThatCanCoverWithBitmap container) {
		this.owner = homeScreen;
		this.val$container = container;
	}

	@Override
	public final void run() {
		final Bitmap capture = ScreenNavigator.captureBitmap(val$container);
		if (capture != null) {
			val$container.setCoverBitmap(BitmapUtils.boostSaturation(BitmapUtils.blurBitmap(capture, 22, 6f, owner)));
		}
		val$container.showCover(true, true);
		owner.scheduleCoverRemoval();
	}
}
