package com.dravano.ui;

import com.priberio.mirage.Refreshable;

final class ConsumptionFragment$3 implements Refreshable {
	final ConsumptionFragment owner;
	
	ConsumptionFragment$3(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void refresh() {
		// Nothing happens while paused or when no callback is set.
		if( !this.owner.paused && ( this.owner.callback != null ) )
		{
			this.owner.callback.onScreenAttached( this.owner );
			ConsumptionFragment.access$3500( this.owner );
		}
	}
}
