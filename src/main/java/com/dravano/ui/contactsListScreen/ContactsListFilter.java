/*
 * Filters the adapter's full item list by a search string and hands the matches back to the
 * adapter. performFiltering, which Android's Filter runs off the UI thread, collects matching
 * items together with their original indexes. publishResults, on the UI thread, replays those
 * indexes to rebuild section counts and positions, sets search mode, then swaps in the new display
 * list and notifies the adapter.
 */
package com.dravano.ui.contactsListScreen;

import android.text.TextUtils;
import android.widget.Filter;

import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

import java.util.ArrayList;
import java.util.List;

final class ContactsListFilter extends Filter {
	final ContactsListAdapter adapter;

	ContactsListFilter(ContactsListAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	protected final FilterResults performFiltering(CharSequence constraint) {
		final List<Media> listCopy = new ArrayList<Media>(adapter.allItems.size());
		final List<Integer> matchedPositions = new ArrayList<Integer>();
		// An empty constraint keeps every item in order and records no matched positions.
		if (TextUtils.isEmpty(constraint)) {
			listCopy.addAll(adapter.allItems);
		} else {
			// Matching is a case-insensitive substring test; e.g. "ro" matches "Group".
			final String searchText = constraint.toString().toLowerCase();
			for (int i = 0; i < adapter.allItems.size(); i++) {
				Media info = adapter.allItems.get(i);

				// Indexes in [recentCount, recentCount + groupsCount) form the group section;
				// those items, like any MessageThread, match on display name. E.g. recentCount 3
				// and groupsCount 2 cover indexes 3 and 4. Every other item is cast to Message3
				// and tried on full name, then username.
				if ((adapter.groupsCount > 0 && adapter.recentCount <= i && i < (adapter.recentCount + adapter.groupsCount))
						|| info instanceof MessageThread) {
					if (!TextUtils.isEmpty(info.getDisplayName()) && info.getDisplayName().toLowerCase().contains(searchText)) {
						listCopy.add(info);
						matchedPositions.add(i);
					}
				} else {
					if (!TextUtils.isEmpty(((Message3) info).getFullName()) && ((Message3) info).getFullName().toLowerCase().contains(searchText)) {
						listCopy.add(info);
						matchedPositions.add(i);
					} else if (!TextUtils.isEmpty(((Message3) info).getUsername()) && ((Message3) info).getUsername().toLowerCase().contains(searchText)) {
						listCopy.add(info);
						matchedPositions.add(i);
					}
				}
			}
		}

		FilterResults filterResults = new FilterResults();
		filterResults.count = listCopy.size();
		// The item list goes at index 0 and the positions at index 1, the order publishResults
		// unpacks.
		filterResults.values = new Object[] { listCopy, matchedPositions };

		return filterResults;
	}

	@Override
	protected final void publishResults(CharSequence constraint, FilterResults filterResults) {
		final Object[] values = (Object[]) filterResults.values;
		// Counts are cleared before replaying matched positions, so counts from an earlier search
		// don't accumulate.
		adapter.resetSectionPositions();
		adapter.resetSectionCounts();
		for (int position : (List<Integer>) values[1]) {
			adapter.incrementSectionPosition(position);
		}
		adapter.searchMode = !TextUtils.isEmpty(constraint);

		adapter.updateSectionPositions();

		adapter.displayItems = (List<Media>) values[0];
		adapter.notifyDataSetChanged();
	}
}
