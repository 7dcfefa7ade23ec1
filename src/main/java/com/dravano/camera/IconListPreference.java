/*
 * A ListPreference that also loads icon resource ids from its XML attributes. These are a single
 * default icon, plus arrays of normal, selected and disabled icons, each resolved into an int
 * array.
 */
package com.dravano.camera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.priberio.mirage.Styleable;

/**
 * A {@link ListPreference} that also reads icon resource ids from its XML
 * attributes.
 */
public class IconListPreference extends ListPreference {

    private int defaultIcon;
    private int[] iconIds;
    private int[] selectedIcons;
    private int[] disabledIcons;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleable.IconListPreference, 0, 0);

        Resources res = context.getResources();

        // Styled attribute indexes are positional: 0 is the icon array, 1 the default icon, 2 the
        // selected icons and 3 the disabled icons.
        defaultIcon = a.getResourceId(1, 0);
        iconIds = loadResourceIds(res, a.getResourceId(0, 0));
        selectedIcons = loadResourceIds(res, a.getResourceId(2, 0));
        disabledIcons = loadResourceIds(res, a.getResourceId(3, 0));
        a.recycle();
    }

    private static int[] loadResourceIds(Resources res, int arrayId) {
        // A missing array attribute reads as id 0, and the field is left null rather than empty.
        if (arrayId == 0) return null;
        TypedArray a = res.obtainTypedArray(arrayId);
        int size = a.length();
        int ids[] = new int[size];
        for (int i = 0; i < size; i++) {
            // Array entries without a resource fall back to 0.
            ids[i] = a.getResourceId(i, 0);
        }
        a.recycle();
        return ids;
    }

}
