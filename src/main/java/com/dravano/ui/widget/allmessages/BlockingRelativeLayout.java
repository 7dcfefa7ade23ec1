package com.dravano.ui.widget.allmessages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BlockingRelativeLayout extends RelativeLayout {
    private boolean blockNextLayout;

    public BlockingRelativeLayout(Context context) {
        super(context);
    }

    public BlockingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the flag is set, exactly one layout pass is skipped, and the flag is cleared so
        // later passes run normally.
        if (!blockNextLayout) {
            super.onLayout(changed, l, t, r, b);
        } else {
            blockNextLayout = false;
        }
    }
}
