/*
 * Refreshes the profile header each time the list's scroll state changes, such as when scrolling
 * starts or stops. Per-frame scroll events are ignored.
 */
package com.dravano.ui.group;

import android.widget.AbsListView;

final class ScrollListener implements android.widget.AbsListView.OnScrollListener {
	
	final EditGroupFragment activity;
	
	ScrollListener(EditGroupFragment fragment) {
		activity = fragment;
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visible, int total) {
		
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int state) {
		activity.refreshProfile();	
	}
}
