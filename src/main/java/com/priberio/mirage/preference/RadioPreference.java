/*
 * A check box preference shown with the radio widget layout and the same row styling as the other
 * preferences. RadioPreferenceGroup creates one per entry, marks it non-persistent and handles its
 * changes itself.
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

public class RadioPreference extends android.preference.CheckBoxPreference
{
	private Context context;
	private Locale locale;

	public RadioPreference(final Context context)
	{
		super(context);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		// Replaces the check box widget with the radio layout; each constructor does this so every
		// instance looks the same.
		setWidgetLayoutResource(R.layout.preference_widget_radio);
	}
	
	public RadioPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		setWidgetLayoutResource(R.layout.preference_widget_radio);
	}

	public RadioPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		setWidgetLayoutResource(R.layout.preference_widget_radio);
	}

	@Override
	protected View onCreateView(final ViewGroup parent)
	{
		final View view = super.onCreateView(parent);
		
		Resources resources = context.getResources();
		FontHelper.applyFontToView(view);
		// The row must already have layout params; the height is the preference_height dimension
		// in pixels.
		view.getLayoutParams().height = resources
				.getDimensionPixelSize(R.dimen.preference_height);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setTextColor(resources.getColor(R.color.mirage_black));
		// Pixels, because getDimension returns a pixel value and a scaled unit would scale it
		// twice.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.font_size_huge));
		// The caps transformation is built from the title view's own context rather than the
		// stored one.
		titleView.setTransformationMethod(new AllCapsTransformationMethod(titleView.getContext()));
		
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
