/*
 * Refreshable run when the userpic lands. It reports the attached fragment to its screen listener
 * and then calls ConsumptionFragment.access$3500.
 */
package com.dravano.ui;

import com.priberio.mirage.Refreshable;

final class UserpicLandedCallback implements Refreshable {
	final ConsumptionFragment owner;
	
	UserpicLandedCallback(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void refresh() {
		// When the fragment is paused or has no listener, neither the report nor access$3500
		// happens.
		if( !this.owner.paused && ( this.owner.callback != null ) )
		{
			this.owner.callback.onScreenAttached( this.owner );
			ConsumptionFragment.access$3500( this.owner );
		}
	}
}
