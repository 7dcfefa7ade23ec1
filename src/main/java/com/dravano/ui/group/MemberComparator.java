/*
 * Orders members with a non-empty getUrl2 before those without it, and by display name within each
 * kind.
 */
package com.dravano.ui.group;

import android.text.TextUtils;

import com.priberio.mirage.data.Message3;

import java.util.Comparator;

final class MemberComparator implements Comparator {
	
	final EditGroupFragment fragment;
	
	MemberComparator(EditGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		Message3 left = (Message3)lhs;
		Message3 right = (Message3)rhs;
		
		if (TextUtils.isEmpty(left.getUrl2()) && TextUtils.isEmpty(right.getUrl2()) || 
				!TextUtils.isEmpty(left.getUrl2()) && !TextUtils.isEmpty(right.getUrl2())) {
			return left.getDisplayName().compareTo(right.getDisplayName());
		} else {
			// Here exactly one side has an empty getUrl2, and that side sorts after the other: an
			// empty left gives 1, an empty right gives -1.
			return TextUtils.isEmpty(left.getUrl2()) ? 1 : -1;
		}
	}
}
