/*
 * Shows text in upper case by the device locale while leaving the underlying text unchanged. It
 * keeps the original styling spans when the upper-cased text has the same length.
 */
package com.priberio.mirage.ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public final class AllCapsTransformationMethod implements TransformationMethod {
    private Locale locale;
    
    public AllCapsTransformationMethod(Context context) {
        // The locale is read once, so later configuration changes do not affect this instance.
        locale = context.getResources().getConfiguration().locale;
    }
    
    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {
        if (!TextUtils.isEmpty(source)) {
            // Locale rules can change the length: German "ß" becomes "SS", so "Straße" grows from
            // 6 to 7 characters and loses its spans.
            CharSequence result = source.toString().toUpperCase(locale);
            
            // Spans are copied at their original offsets so styled text keeps its styling after
            // upper-casing, as long as upper-casing keeps the text length; otherwise they are dropped.
            if (source instanceof Spanned && result.length() == source.length()) {
                SpannableString spannable = new SpannableString(result);
                
                // A null type copies spans of every kind.
                TextUtils.copySpansFrom((Spanned) source, 0, source.length(), null, spannable, 0);
                
                return spannable;
            }
            
            return result;
        }
        
        // Null or empty text is returned unchanged.
        return source;
    }
    
    @Override
    public final void onFocusChanged(View view, CharSequence sourceText, boolean hasFocus, int direction, Rect previouslyFocusedRect) {
    }
}
