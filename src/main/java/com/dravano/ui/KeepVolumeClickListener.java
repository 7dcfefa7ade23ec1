/*
 * Click handler that runs ConsumptionFragment.access$2700 and then access$2600 with the stored
 * url, leaving the stream volume unchanged. If access$2600 throws, the error is logged and the
 * fragment is dismissed.
 */
package com.dravano.ui;

import android.view.View;

import com.dravano.log.LogUtil;

final class KeepVolumeClickListener implements View.OnClickListener {
	final ConsumptionFragment owner;
	final String              url;
	
	KeepVolumeClickListener(ConsumptionFragment consumptionFragment, String str) {
		this.owner = consumptionFragment;
		this.url = str;
	}
	
	@Override
	public final void onClick( final View view ) {
		ConsumptionFragment.access$2700( this.owner );
		try
		{
			ConsumptionFragment.access$2600( this.owner, this.url );
		}
		catch( final Exception e )
		{
			LogUtil.logError( "ConsumptionFragmentScreen", e );
			this.owner.dismiss( true, false );
		}
	}
}
