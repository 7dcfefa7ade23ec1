package com.dravano.ui;

import android.os.Bundle;

import com.priberio.mirage.Refreshable;

final class QueueDrainCallback implements Refreshable {
	final BundleQueue owner;
	
	QueueDrainCallback(BundleQueue bundleQueue) {
		this.owner = bundleQueue;
	}
	
	// Hands the next pending bundle on, or marks the queue idle when none is left
	@Override
	public final void refresh() {
		// poll returns null when nothing is pending.
		final Bundle data = this.owner.pending.poll();
		
		if( data == null )
		{
			this.owner.busy = false;
		}
		else
		{
			// Goes through callback, so busy stays true while bundles remain.
			this.owner.callback.onBundleReady( data, this.owner.drainCallback );
		}
	}
}
