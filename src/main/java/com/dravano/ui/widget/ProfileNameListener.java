package com.dravano.ui.widget;

/**
 * Told of every edit the user makes to the name field of a ProfileScreenMainView.
 */
public interface ProfileNameListener {

	void onNameChanged(String name);
}
