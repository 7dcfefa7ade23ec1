package com.dravano.ui;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.ResultListener;

final class ConsumptionFragment$6 implements ResultListener {
	final ConsumptionFragment owner;
	
	ConsumptionFragment$6(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void onResult( final BaseResult result ) {}
}
