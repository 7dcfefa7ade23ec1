// Stand-in for the list-animation library's appearance decorator (shortened name): each row that first comes into the list animates in.
package com.nhaarman.listviewanimations.a.a;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Animates each row as it is attached to the list, replacing any hierarchy listener the list had,
 * with no delay between rows. The library instead starts the animation from the adapter's getView.
 */
public class c {
    private final BaseAdapter adapter;
    private final b animation;
    private int lastAnimatedPosition = -1;

    public c(BaseAdapter adapter, b animation) {
        this.adapter = adapter;
        this.animation = animation;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                lastAnimatedPosition = -1;
            }
        });
    }

    public void a(final AbsListView list) {
        list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                int position = list.getFirstVisiblePosition() + list.indexOfChild(child);
                if (position > lastAnimatedPosition && position < adapter.getCount()) {
                    lastAnimatedPosition = position;
                    animation.a(child).start();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }
}
