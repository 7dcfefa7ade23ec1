/*
 * A TextView whose requestLayout calls are dropped while layoutBlocked is true. With the flag
 * false, which is its starting value, it lays out like a plain TextView.
 */
package com.dravano.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BlockingTextView
        extends TextView {

    private boolean layoutBlocked;

    public BlockingTextView(Context context, AttributeSet set) {
        super(context, set);
    }

    public BlockingTextView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    public void requestLayout() {
        if(!layoutBlocked) {
            super.requestLayout();
        }
    }
}
