/*
 * Receives a result for the consumption fragment and ignores it; the callback does nothing with
 * the result or with its owner.
 */
package com.dravano.ui;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;

final class UnreadCountResultListener implements ResultListener {
	final ConsumptionFragment owner;
	
	UnreadCountResultListener(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void onResult( final BaseResult result ) {}
}
