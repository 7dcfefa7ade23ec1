/*
 * A CameraPreference that holds a list of child preferences. The list starts empty, and the
 * constructor adds nothing to it.
 */
package com.dravano.camera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A group of {@link CameraPreference}s.
 */
public class PreferenceGroup extends CameraPreference {
    private ArrayList<CameraPreference> children = new ArrayList<CameraPreference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
