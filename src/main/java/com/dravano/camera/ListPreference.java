/*
 * A CameraPreference that reads a key, a default value, entries and entry values from its XML
 * attributes. A missing entry list becomes an empty array, so neither array field is null after
 * construction.
 */
package com.dravano.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.priberio.mirage.Styleable;

/**
 * A {@link CameraPreference} with a list of entries and entry values read
 * from its XML attributes.
 */
public class ListPreference extends CameraPreference {
    @SuppressWarnings("unused")
    private final String logTag = "ListPreference";

    private final String key;
    private final String defaultValue;

    private CharSequence entries[];
    private CharSequence entryValues[];
    private boolean visible = false;


    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, Styleable.ListPreference, 0, 0);

        // The key is passed through CameraUtil.requireNonNull, while the default value may stay
        // null.
        this.key = CameraUtil.requireNonNull(a.getString(0));
        this.defaultValue = a.getString(1);
        // Entries come from attribute index 3 and entry values from index 2.
        entries = a.getTextArray(3);
        entries = (entries == null) ? new CharSequence[0] : entries;
        entryValues = a.getTextArray(2);
        entryValues = (entryValues == null) ? new CharSequence[0] : entryValues;
        a.recycle();
    }

}
