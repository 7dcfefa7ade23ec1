/*
 * Callback the member adapter calls with the member whose remove button was tapped.
 */
package com.dravano.ui.group;

import com.priberio.mirage.data.Message3;

public interface GroupMemberClickListener {
	public abstract void onMemberClick(Message3 mirageContact);
}
