// Stand-in for the pull-to-refresh library's loading layout (shortened name): the view revealed above the content by a pull.
package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.e;
import com.handmark.pulltorefresh.library.k;

public class d extends FrameLayout {
    private TextView label;

    public d(Context context, e mode, k orientation, TypedArray attrs) {
        super(context);
        a(context, mode.ordinal());
        if (e() != 0) {
            a(context.getResources().getDrawable(e()));
        }
    }

    /** Builds the layout's content; the default is a one-line label. */
    protected void a(Context context, int mode) {
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 24, 0, 24);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        d();
    }

    /** Height the pull has to reach to start a refresh. */
    public int f() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    /** The icon named by e(). */
    protected void a(Drawable drawable) {
        if (label != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /** Pulled part of f(), 0 to 1 and beyond. */
    protected void a(float pulled) {
        setAlpha(Math.min(1f, pulled));
    }

    /** Drawable resource of the icon; 0 for none. */
    protected int e() {
        return 0;
    }

    /** Pulled, not yet far enough. */
    protected void a() {
        setLabel("Pull to refresh");
    }

    /** Refreshing. */
    protected void b() {
        setLabel("Refreshing\u2026");
    }

    /** Pulled far enough: letting go refreshes. */
    protected void c() {
        setLabel("Release to refresh");
    }

    /** Back at rest. */
    protected void d() {
        setLabel("Pull to refresh");
        setAlpha(1f);
    }

    /** Hides the content. */
    public void g() {
        setChildrenVisibility(View.INVISIBLE);
    }

    /** Shows the content again. */
    public void k() {
        setChildrenVisibility(View.VISIBLE);
    }

    // The pulling view calls these; they run the hooks above.
    public final void pulled(float fraction) {
        a(fraction);
    }

    public final void pulling() {
        a();
    }

    public final void releasing() {
        c();
    }

    public final void refreshing() {
        b();
    }

    public final void reset() {
        d();
    }

    private void setChildrenVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    private void setLabel(String text) {
        if (label != null) {
            label.setText(text);
        }
    }
}
