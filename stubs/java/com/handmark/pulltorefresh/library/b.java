// Stand-in for the pull-to-refresh library's loading-layout group (shortened name): the layouts a view shows while pulled.
package com.handmark.pulltorefresh.library;

import java.util.LinkedHashSet;
import java.util.Set;

import com.handmark.pulltorefresh.library.a.d;

public class b {
    protected final Set<d> a = new LinkedHashSet<>();

    public void a(d layout) {
        if (layout != null) {
            a.add(layout);
        }
    }
}
