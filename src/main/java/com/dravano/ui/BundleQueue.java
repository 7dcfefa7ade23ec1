/*
 * Handles bundles one at a time. process delivers a bundle and marks the queue busy. The listener
 * calls drainCallback when it is done, which delivers the next pending bundle or clears busy.
 * enqueue only stores a bundle, and clearPending leaves busy unchanged.
 */
package com.dravano.ui;

import android.os.Bundle;

import com.priberio.mirage.Refreshable;

import java.util.LinkedList;

public final class BundleQueue {
	BundleCallback  callback      = new BundleDeliveryCallback(this);
	final LinkedList<Bundle> pending = new LinkedList<Bundle>();
	Refreshable     drainCallback = new QueueDrainCallback(this);
	BundleCallback  listener;
	boolean         busy;
	
	public final boolean isBusy() {
		return busy;
	}
	
	public BundleQueue(final BundleCallback listener) {
		this.listener = listener;
	}
	
	public final void clearPending() {
		pending.clear();
	}
	
	public final void enqueue( final Bundle data ) {
		pending.add( data );
	}
	
	public final void process( final Bundle data ) {
		callback.onBundleReady( data, drainCallback );
	}
}
