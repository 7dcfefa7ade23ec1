/*
 * When the userpic's move animation ends, this places the userpic at the fragment's target
 * coordinates and starts a rebound spring toward val$finalScale. UserpicSpringListener is built
 * with this listener, which holds val$onAnimationEndCallback. The start, repeat and cancel
 * callbacks do nothing, and Android still calls onAnimationEnd after a cancel.
 */
package com.dravano.ui;

import android.animation.Animator;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.priberio.mirage.Refreshable;

final class UserpicMoveListener implements Animator.AnimatorListener {
	final ConsumptionFragment owner;
	final float               val$finalScale;
	final Refreshable         val$onAnimationEndCallback;
	
	UserpicMoveListener(ConsumptionFragment consumptionFragment, float finalScale, Refreshable onAnimationEndCallback) {
		this.owner = consumptionFragment;
		this.val$finalScale = finalScale;
		this.val$onAnimationEndCallback = onAnimationEndCallback;
	}
	
	@Override
	public final void onAnimationCancel( final Animator animator ) {}
	
	@Override
	public final void onAnimationEnd( final Animator animator ) {
		// A new SpringSystem is created for each end event. The spring starts at a fixed value and
		// moves to val$finalScale.
		final Spring spring = SpringSystem.create().createSpring();
		// The rebound configuration uses a tension of 220 and a friction of 15.
		spring.setSpringConfig( new SpringConfig( 220.0D, 15.0D ) );
		spring.setCurrentValue( 1.2999999523162842D );
		spring.setEndValue( this.val$finalScale );
		spring.addListener( new UserpicSpringListener( this ) );
		// The userpic snaps to targetX and targetY, so it ends exactly on target wherever the
		// animation left it.
		this.owner.userpic.setY( this.owner.targetY );
		this.owner.userpic.setX( this.owner.targetX );
	}
	
	@Override
	public final void onAnimationRepeat( final Animator animator ) {}
	
	@Override
	public final void onAnimationStart( final Animator animator ) {}
}
