/*
 * Click handler that writes position into owner.savedVolume and sets the music stream to 80
 * percent of volume. It then runs access$2700 and access$2600 with the url, as
 * KeepVolumeClickListener does.
 */
package com.dravano.ui;

import android.media.AudioManager;
import android.view.View;

import com.dravano.log.LogUtil;

final class RaiseVolumeClickListener implements View.OnClickListener {
	final ConsumptionFragment owner;
	final int position;
	final AudioManager audioManager;
	final int volume;
	final String url;
	
	RaiseVolumeClickListener(ConsumptionFragment consumptionFragment, int savedVolume, AudioManager audioManager, int volume, String url) {
		this.owner = consumptionFragment;
		this.position = savedVolume;
		this.audioManager = audioManager;
		this.volume = volume;
		this.url = url;
	}
	
	@Override
	public final void onClick( final View view ) {
		ConsumptionFragment.access$2700( this.owner );
		// This is stored before the volume change and the playback call, so it stays set even if
		// that call fails.
		this.owner.savedVolume = this.position;
		// Stream 3 is AudioManager.STREAM_MUSIC, and flag 0 shows no volume UI. The integer
		// arithmetic truncates: a volume of 15 gives 12, and 7 gives 5.
		this.audioManager.setStreamVolume( 3, this.volume * 8 / 10, 0 );
		try
		{
			ConsumptionFragment.access$2600( this.owner, this.url );
		}
		catch( final Exception e )
		{
			// On failure the error is logged and the fragment dismissed, and the stream volume
			// stays changed.
			LogUtil.logError( "ConsumptionFragmentScreen", e );
			this.owner.dismiss( true, false );
		}
	}
}
