package com.dravano.ui;

import android.media.MediaPlayer;

final class ConsumptionFragment$10 implements MediaPlayer.OnErrorListener {
	final ConsumptionFragment owner;
	
	ConsumptionFragment$10(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final boolean onError( final MediaPlayer mp, final int what, final int extra ) {
		// Returning true marks every player error as handled, so no completion callback follows.
		return true;
	}
}
