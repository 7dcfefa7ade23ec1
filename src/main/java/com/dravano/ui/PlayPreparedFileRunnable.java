/*
 * Runnable that plays the prepared content through ConsumptionFragment.access$2400. If that
 * throws, it shows a short media-load error toast and dismisses the fragment.
 */
package com.dravano.ui;

import android.widget.Toast;

import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

final class PlayPreparedFileRunnable implements Runnable {
	final FilePreparedCallback owner;
	
	PlayPreparedFileRunnable(FilePreparedCallback parent) {
		this.owner = parent;
	}
	
	@Override
	public final void run() {
		try
		{
			ConsumptionFragment.access$2400( this.owner.owner, this.owner.content );
		}
		catch( final Exception e )
		{
			CustomToast.create( this.owner.activity, R.string.media_load_error, Toast.LENGTH_SHORT ).show();
			this.owner.owner.dismiss( true, false );
			return;
		}
		finally
		{
			// The finally block cancels the loading controller on success and also after the early
			// return in the catch.
			this.owner.val$loadingController.cancel();
		}
	}
}
