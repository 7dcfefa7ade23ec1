package com.dravano.ui;

final class ConsumptionFragment$7 implements Runnable {
	final ConsumptionFragment owner;
	
	ConsumptionFragment$7(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void run() {
		// Uses the same dismiss arguments as this fragment's failure paths.
		this.owner.dismiss( true, false );
	}
}
