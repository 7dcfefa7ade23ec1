/*
 * Runs the debounced name check. It validates the name carried in the message, stores the result
 * in saveEnabled and applies it to the Save button.
 */
package com.dravano.ui.group;

import android.os.Handler;
import android.os.Message;

final class NameCheckHandler extends Handler {
	
	final EditGroupFragment fragment;
	
	NameCheckHandler(EditGroupFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
			case EditGroupFragment.NAME_CHECK_MSG:
				this.fragment.nameHandler.removeMessages(EditGroupFragment.NAME_CHECK_MSG);
				fragment.saveEnabled = fragment.validateName((String)message.obj);
				fragment.setSaveEnabled(fragment.saveEnabled);
				break;
			default:
				super.handleMessage(message);
				break;
		}
	}
}
