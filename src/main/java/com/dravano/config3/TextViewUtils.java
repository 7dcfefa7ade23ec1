/*
 * Adjusts TextViews in three ways: it appends input filters without adding a second filter of the
 * same class, it reads text, hint, capitalization and all-caps settings straight from an XML
 * AttributeSet, and it pushes stored resource codes from StyleSource views back into their text
 * and hint. applyAttributes and applyAttributesWithHint differ only in whether the hint is read.
 * applyTextToChildren walks a view tree and calls applyWidgetText on each TextView it finds.
 */
package com.dravano.config3;

import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.widget.StyleSource;

public final class TextViewUtils {

    public static void setMaxLength(TextView textView, int maxLength) {
        addFilter(textView, new InputFilter.LengthFilter(maxLength));
    }

    public static void addAllCapsFilter(TextView textView) {
        addFilter(textView, new InputFilter.AllCaps());
    }

    /**
     * Copies the current filters into an array one longer, with the new filter last:
     * [LengthFilter] plus AllCaps gives [LengthFilter, AllCaps]. If a filter of the same class or
     * a subclass is already present, nothing changes, so a second setMaxLength call leaves the
     * first limit in place.
     */
    private static void addFilter(TextView textView, InputFilter filterToAdd) {
        InputFilter[] current = textView.getFilters();
        int size;
        InputFilter[] resultFilters;

        if ((current == null) || (current.length == 0)) {
            resultFilters = new InputFilter[] {filterToAdd};
        } else {
            size = current.length;
            Class<?> filterClass = filterToAdd.getClass();
            for (int i = 0; i < size; i++) {
                if (filterClass.isInstance(current[i])) {
                    // already added
                    return;
                }
            }

            resultFilters = new InputFilter[size + 1];
            System.arraycopy(current, 0, resultFilters, 0, size);
            resultFilters[size] = filterToAdd;
        }

        textView.setFilters(resultFilters);
    }

    public static void applyAttributes(TextView v, AttributeSet attrs) {
        applyAttributesInternal(v, attrs, false);
    }

    public static void applyAttributesWithHint(TextView v, AttributeSet attrs) {
        applyAttributesInternal(v, attrs, true);
    }

    private static void applyAttributesInternal(TextView v, AttributeSet attrs, boolean applyHint) {
        if (attrs == null) {
            return;
        }

        // -1 marks capitalize as unset; the value only counts when an attribute gives exactly 3.
        int defaultCapitalize = -1;
        int defaultInputType = v.getInputType();

        StyleSource sourceStyle = null;
        if (v instanceof StyleSource) {
            sourceStyle = (StyleSource) v;
        }

        int textStyle = 0;
        int weightStyle = 0;
        boolean allCaps = false;

        // Attributes are matched by resource ID, and getAttributeResourceValue returns 0 unless
        // the value is a resource reference, so a literal text or hint string leaves textStyle or
        // weightStyle at 0 and nothing is set.
        for (int i = 0, count = attrs.getAttributeCount(); i < count; i++) {
            int attributeNameResource = attrs.getAttributeNameResource(i);

            switch (attributeNameResource) {
            case android.R.attr.text:
                textStyle = attrs.getAttributeResourceValue(i, 0);
                break;
            case android.R.attr.hint:
                if (applyHint) {
                    weightStyle = attrs.getAttributeResourceValue(i, 0);
                }
                break;
            case android.R.attr.capitalize:
                defaultCapitalize = attrs.getAttributeIntValue(i, defaultCapitalize);
                break;
            case android.R.attr.textAllCaps:
                allCaps = attrs.getAttributeBooleanValue(i, false);
                break;
            default:
                break;
            }
        }

        if (textStyle != 0) {
            // setStyleCode receives the same resource ID that was just set as the text.
            v.setText(textStyle);
            if (sourceStyle != null) {
                sourceStyle.setStyleCode(textStyle);
            }
        }

        if (applyHint && (weightStyle != 0)) {
            v.setHint(weightStyle);
            if (sourceStyle != null) {
                sourceStyle.applyStyleCode(weightStyle);
            }
        }

        // This runs even when textAllCaps is absent from the attributes, so all-caps is then
        // turned off.
        v.setAllCaps(allCaps);

        // 3 is android:capitalize="characters"
        if ((defaultInputType != 0)
                && ((defaultCapitalize == 3) || ((defaultInputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS))) {
            // The AllCaps filter is added only for views with a non-zero input type, and only when
            // capitalize is 3 or the input type carries the cap-characters flag; addFilter stops
            // it from being added twice.
            addAllCapsFilter(v);
        }
    }

    public static void applyWidgetText(TextView v) {
        if ((v == null) || !(v instanceof StyleSource)) {
            return;
        }
        StyleSource binaryStyle = (StyleSource) v;
        // A code of 0 means there is nothing to apply, so the current text or hint is left as it
        // is.
        int textCode = binaryStyle.getStyleCode();
        if (textCode != 0) {
            v.setText(textCode);
        }

        int hintCode = binaryStyle.getWeightCode();
        if (hintCode != 0) {
            v.setHint(hintCode);
        }
    }

    public static void applyTextToChildren(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        int count = parent.getChildCount();
        // Depth-first: nested ViewGroups are searched recursively, while a TextView child is
        // handled directly and not descended into.
        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                applyWidgetText((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyTextToChildren((ViewGroup) child);
            }
        }
    }
}
