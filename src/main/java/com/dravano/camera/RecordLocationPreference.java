/*
 * An IconListPreference for the record-location setting. It also keeps the content resolver of the
 * context it was built with.
 */
package com.dravano.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Preference for recording the location.
 */
public class RecordLocationPreference extends IconListPreference {
    private final ContentResolver resolver;

    public RecordLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        resolver = context.getContentResolver();
    }

}
