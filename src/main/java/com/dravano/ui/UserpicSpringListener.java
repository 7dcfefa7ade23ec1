/*
 * Applies each step of the move listener's spring to the userpic's scale on both axes, and when
 * the value matches the final scale, runs the end callback that the move listener carries.
 */
package com.dravano.ui;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;

final class UserpicSpringListener extends SimpleSpringListener {
	final UserpicMoveListener owner;
	
	UserpicSpringListener(UserpicMoveListener listener) {
		this.owner = listener;
	}
	
	@Override
	public final void onSpringUpdate( final Spring spring ) {
		final float value = (float)spring.getCurrentValue();
		this.owner.owner.userpic.setScaleX( value );
		this.owner.owner.userpic.setScaleY( value );
		// Exact float comparison: the end callback runs on any update whose value equals
		// finalScale.
		if( ( value == this.owner.val$finalScale ) && ( this.owner.val$onAnimationEndCallback != null ) )
		{
			this.owner.val$onAnimationEndCallback.refresh();
		}
	}
}
