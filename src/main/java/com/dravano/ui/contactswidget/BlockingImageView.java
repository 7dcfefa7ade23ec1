/*
 * An ImageView that drops every layout request made while one of its three image setters runs.
 * Swapping the picture then redraws the view without passing a layout request up to its parents.
 */
package com.dravano.ui.contactswidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlockingImageView extends ImageView {

	// set while an image is being applied, so that requestLayout() is skipped
	private boolean suppressLayout;

	public BlockingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlockingImageView(Context context) {
		super(context);
	}

	@Override
	public void requestLayout() {
		// Only requests made inside the setters below are dropped. Calls from anywhere else, made
		// while the flag is false, still go through.
		if (!suppressLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void setImageResource(int resId) {
		suppressLayout = true;
		super.setImageResource(resId);
		suppressLayout = false;
	}

	@Override
	public void setImageURI(Uri uri) {
		suppressLayout = true;
		super.setImageURI(uri);
		suppressLayout = false;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		suppressLayout = true;
		super.setImageDrawable(drawable);
		suppressLayout = false;
	}
}
