// Stand-in for the pull-to-refresh library's refresh listener (shortened name).
package com.handmark.pulltorefresh.library;

import android.view.View;

public interface h<V extends View> {
    /** The user pulled far enough and let go. */
    void a_(PullToRefreshBase<V> refreshView);
}
