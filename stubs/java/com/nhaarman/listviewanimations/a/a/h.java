// Stand-in for the list-animation library's two-layer row holder (shortened name): a front view that slides over a back view.
package com.nhaarman.listviewanimations.a.a;

import android.view.View;

public abstract class h {
    /** True while the row's layers are animating. */
    public boolean q;

    /** The front layer. */
    public abstract View a();

    /** The back layer. */
    public abstract View b();
}
