package com.dravano.ui.group;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberio.mirage.data.Message3;

/**
 * Holds one row's views. Header rows fill only addUserButton and addGroupButton, and contact rows
 * fill the rest. A backgroundIndex of -1 means no default background has been chosen yet.
 */
public final class ViewHolder extends com.nhaarman.listviewanimations.a.a.h {// contact

	/**
	 * Rebound on every getView, so the buttons act on the row's current contact.
	 */
	public Message3 contact;

	public Button blockButton;
	public Button removeButton;

	public RelativeLayout frontLayout;
	public LinearLayout backLayout;

	public TextView username;
	public TextView fullName;
	public ImageView picture;// profile pic / default pic

	/** null for contacts list header (contains buttons as items) */
	public ImageView vImage;
	public ImageView verifiedIcon;

	/** helps keeping background images of {@link #picture} to the same ones when the {@link Adapter} is notified of data set changes */
	public int backgroundIndex = -1;

	public TextView addUserButton;// R.layout.contact_list_top_buttons

	public TextView addGroupButton;

	public View separator;
	@Override
	public View a() {
		return frontLayout;
	}

	@Override
	public View b() {
		return backLayout;
	}

}
