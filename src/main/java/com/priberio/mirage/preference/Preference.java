/*
 * A plain preference whose row gets the same styling as the check box preference: the app font, a
 * fixed row height and a large black all-caps title. Titles get fallback font spans before the
 * superclass stores them.
 */
package com.priberio.mirage.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.widget.FontHelper;
import com.priberio.mirage.R;
import com.priberio.mirage.ui.text.AllCapsTransformationMethod;

import java.util.Locale;

public class Preference extends android.preference.Preference
{
	private Context context;
	private Locale locale;

	public Preference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
	}

	public Preference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
	}

	@Override
	protected View onCreateView(final ViewGroup parent)
	{
		final View view = super.onCreateView(parent);
		
		Resources resources = context.getResources();
		FontHelper.applyFontToView(view);
		view.getLayoutParams().height = resources
				.getDimensionPixelSize(R.dimen.preference_height);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setTextColor(resources.getColor(R.color.mirage_black));
		// Pixels, because getDimension returns a pixel value and a scaled unit would scale it
		// twice.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.font_size_huge));
		titleView.setTransformationMethod(new AllCapsTransformationMethod(context));
		
		return view;
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		// Spans are applied before storing, so each later display of the title uses them.
		title = FontHelper.applyFallbackSpans(context, title);
		super.setTitle(title);
	}
}
