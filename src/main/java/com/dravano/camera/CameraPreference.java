package com.dravano.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.priberio.mirage.Styleable;

/**
 * Base class of the camera preference types; reads its key from the XML
 * attributes.
 */
public abstract class CameraPreference {
    private final Context context;
    private final String key;

    public CameraPreference(Context context, AttributeSet attrs) {
        this.context = context;

        // Attribute index 0 of Styleable.CameraPreference holds the key. The array is recycled
        // once read.
        TypedArray a = context.obtainStyledAttributes(
                attrs, Styleable.CameraPreference, 0, 0);
        key = a.getString(0);
        a.recycle();
    }
}
