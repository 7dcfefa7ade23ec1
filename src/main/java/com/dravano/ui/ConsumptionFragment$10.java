package com.dravano.ui;

import android.media.MediaPlayer;

final class ConsumptionFragment$10 implements MediaPlayer.OnErrorListener {
	final ConsumptionFragment owner;
	
	ConsumptionFragment$10(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final boolean onError( final MediaPlayer mp, final int what, final int extra ) {
		// Returning false leaves the error to the view, whose error dialog reports completion.
		return false;
	}
}
