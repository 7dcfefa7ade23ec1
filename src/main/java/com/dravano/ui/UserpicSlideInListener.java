/*
 * After the userpic slide-in animation ends, this calls ConsumptionFragment.access$2800. It then
 * records the userpic's Y in startY and the progress wheel's Y in slideOffsetX, and tells the
 * screen listener the screen is ready.
 */
package com.dravano.ui;

import android.animation.Animator;

final class UserpicSlideInListener implements Animator.AnimatorListener {
	final ConsumptionFragment owner;
	
	UserpicSlideInListener(ConsumptionFragment consumptionFragment) {
		this.owner = consumptionFragment;
	}
	
	@Override
	public final void onAnimationCancel( final Animator animator ) {}
	
	@Override
	public final void onAnimationEnd( final Animator animator ) {
		ConsumptionFragment.access$2800( this.owner );
		this.owner.startY = this.owner.userpic.getY();
		this.owner.slideOffsetX = this.owner.progressWheel.getY();
		// The positions are recorded even with no listener. Android also calls onAnimationEnd
		// after a cancel, so this runs then too.
		if( this.owner.callback != null )
		{
			final ConsumptionScreenListener cl = this.owner.callback;
			final ConsumptionFragment consumptionFragment = this.owner;
			cl.onScreenReady();
		}
	}
	
	@Override
	public final void onAnimationRepeat( final Animator animator ) {}
	
	@Override
	public final void onAnimationStart( final Animator animator ) {}
}
