/*
 * One-shot pre-draw hook on the message TextView. It compares the screen width with the height
 * left above the userpic area and raises the text's bottom margin by the shortfall.
 */
package com.dravano.ui;

import android.content.res.Resources;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.R;

final class MessageTextPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final ConsumptionFragment owner;
	final TextView textview;
	final Resources resources;
	
	MessageTextPreDrawListener(ConsumptionFragment consumptionFragment, TextView textView, Resources resources) {
		this.owner = consumptionFragment;
		this.textview = textView;
		this.resources = resources;
	}
	
	// Lifts the message text above the userpic when the space below would be too small
	@Override
	public final boolean onPreDraw() {
		// Removing the listener first makes this a single adjustment rather than one repeated on
		// every frame.
		this.textview.getViewTreeObserver().removeOnPreDrawListener( this );
		// Example: a height of 1280 with a bottom margin of 200 and a wheel of 300 leaves 780, and
		// a width of 1080 exceeds that by 300, so the margin becomes 300 plus the message margin.
		// At a height of 1920 the delta is 1420 and nothing changes.
		final float heightDelta = ScreenMetrics.screenHeight - resources.getDimension( R.dimen.consumption_screen_userpic_bottom_margin ) - resources.getDimension( R.dimen.consumption_screen_userpic_progress_wheel_size );
		if( ScreenMetrics.screenWidth > heightDelta )
		{
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.textview.getLayoutParams();
			// The fractional part of the shortfall is truncated by the int cast, and the left, top
			// and right margins are set to 0.
			layoutParams.setMargins( 0, 0, 0, (int)(ScreenMetrics.screenWidth - heightDelta) + resources.getDimensionPixelSize( R.dimen.consumption_screen_message_textview_margin_bottom ) );
			this.textview.setLayoutParams( layoutParams );
		}
		// Returning true lets this frame draw, and setLayoutParams triggers a new layout with the
		// new margin.
		return true;
	}
}
