/*
 * Delivery step of BundleQueue. It marks the queue busy, then passes the bundle to the queue's
 * listener together with the queue's own drain callback, ignoring the callback it was given. With
 * no listener the queue stays busy.
 */
package com.dravano.ui;

import android.os.Bundle;

import com.priberio.mirage.Refreshable;

final class BundleDeliveryCallback implements BundleCallback {
	final BundleQueue owner;
	
	BundleDeliveryCallback(BundleQueue bundleQueue) {
		this.owner = bundleQueue;
	}
	
	@Override
	public final void onBundleReady( final Bundle _bundle, final Refreshable _callback ) {
		this.owner.busy = true;
		if( this.owner.listener != null )
		{
			this.owner.listener.onBundleReady( _bundle, this.owner.drainCallback );
		}
	}
}
