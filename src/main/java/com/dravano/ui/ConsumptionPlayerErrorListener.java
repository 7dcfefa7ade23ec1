package com.dravano.ui;

import android.media.MediaPlayer;

final class ConsumptionPlayerErrorListener implements MediaPlayer.OnErrorListener {
	final ConsumptionFragment owner;
	
	ConsumptionPlayerErrorListener(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final boolean onError( final MediaPlayer mp, final int what, final int extra ) {
		// Returning false leaves the error to the view, whose error dialog reports completion.
		return false;
	}
}
