/*
 * When run, dismisses its ConsumptionFragment by calling dismiss(true, false).
 */
package com.dravano.ui;

final class DismissScreenRunnable implements Runnable {
	final ConsumptionFragment owner;
	
	DismissScreenRunnable(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void run() {
		this.owner.dismiss( true, false );
	}
}
