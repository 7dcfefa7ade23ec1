/*
 * A preference category that uses the preference_category layout, turns its title to all caps and
 * applies fallback font spans to titles. Each constructor also passes its XML attributes to
 * LocalizedResources.setTitleFromAttributes, with null when created from code.
 * RadioPreferenceGroup builds on this class.
 */
package com.priberio.mirage.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.widget.FontHelper;
import com.priberio.mirage.R;
import com.priberio.mirage.localization.LocalizedResources;
import com.priberio.mirage.ui.text.AllCapsTransformationMethod;

import java.util.Locale;

public class PreferenceCategory extends android.preference.PreferenceCategory
{
	private Context context;
	private Locale locale;

	public PreferenceCategory(final Context context)
	{
		super(context);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		LocalizedResources.setTitleFromAttributes(this, null);
		// Set in every constructor, before any row is inflated, so onCreateView uses this layout.
		setLayoutResource(R.layout.preference_category);
	}
	
	public PreferenceCategory(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		LocalizedResources.setTitleFromAttributes(this, attrs);
		setLayoutResource(R.layout.preference_category);
	}

	public PreferenceCategory(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		locale = context.getResources().getConfiguration().locale;
		LocalizedResources.setTitleFromAttributes(this, attrs);
		setLayoutResource(R.layout.preference_category);
	}

	@Override
	protected View onCreateView(final ViewGroup parent)
	{
		final View view = super.onCreateView(parent);
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		// Only the caps transformation is added here; unlike the other preferences, no font,
		// height, color or size is set in code.
		titleView.setTransformationMethod(new AllCapsTransformationMethod(context));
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
