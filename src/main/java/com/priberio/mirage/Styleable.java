package com.priberio.mirage;

/**
 * The attribute sets the custom views and camera preferences read from their XML attributes
 * (res/values/attrs.xml); the readers index them as declared there.
 */
public final class Styleable {
    public static final int[] CameraPreference = R.styleable.CameraPreference;
    public static final int[] ListPreference = R.styleable.ListPreference;
    public static final int[] IconListPreference = R.styleable.IconListPreference;
    public static final int[] MirageTextView = R.styleable.MirageTextView;
}
