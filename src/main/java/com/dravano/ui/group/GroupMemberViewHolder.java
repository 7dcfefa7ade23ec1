/*
 * Holds the views of one group member row, plus the member last bound to it and its placeholder
 * color index, so the adapter can rebind a recycled row without looking its views up again.
 */
package com.dravano.ui.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberio.mirage.data.Message3;

/**
 * View holder for a group member list item.
 */
public final class GroupMemberViewHolder {
	public Message3 member;
	public TextView usernameView;
	public TextView fullNameView;
	public ImageView avatarView;
	public TextView creatorView;
	public ImageView virtualIconView;
	public ImageView verifiedIconView;
	public View separatorView;
	public ImageView removeButton;
	public int colorIndex;
	final GroupMemberAdapter adapter;
	public GroupMemberViewHolder(GroupMemberAdapter adapter) {
		this.adapter = adapter;
	}
}
