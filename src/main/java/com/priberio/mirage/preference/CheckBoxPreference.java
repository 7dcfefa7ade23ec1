/*
 * A check box preference whose row is restyled each time its view is created: the app font, a
 * fixed row height, a large black all-caps title and the app's check box drawable. Titles get
 * fallback font spans before the superclass stores them. The constructor's context is kept for all
 * resource lookups.
 */
package com.priberio.mirage.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravano.widget.FontHelper;
import com.priberio.mirage.R;
import com.priberio.mirage.ui.text.AllCapsTransformationMethod;

import java.util.Locale;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
	private Context context;
	private Locale locale;

	public CheckBoxPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
	}

	public CheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
	}

	@Override
	protected View onCreateView(final ViewGroup parent)
	{
		// The superclass inflates the row; this styling is applied on top of it every time a view
		// is created.
		final View view = super.onCreateView(parent);
		
		Resources resources = context.getResources();
		FontHelper.applyFontToView(view);
		// The inflated row must already have layout params; the height is
		// R.dimen.preference_height in pixels.
		view.getLayoutParams().height = resources
				.getDimensionPixelSize(R.dimen.preference_height);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setTextColor(resources.getColor(R.color.mirage_black));
		// COMPLEX_UNIT_PX is used because getDimension already returns pixels; a scaled unit would
		// scale the size a second time.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.font_size_huge));
		titleView.setTransformationMethod(new AllCapsTransformationMethod(context));
		
		// The row must contain android.R.id.checkbox, or this cast and call fail.
		final CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		checkBox.setButtonDrawable(R.drawable.selector_checkbox_common);
		
		return view;
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		// Spans are applied before storing, so every later display of the title uses them.
		title = FontHelper.applyFallbackSpans(context, title);
		super.setTitle(title);
	}
}
