/*
 * Binds group members to list rows showing name, username, avatar, creator label, remove button
 * and badges, and forwards remove-button taps to a listener. The constructor reads colors, font
 * sizes, a config flag and the current user's id once, and compares the creator id with that id to
 * decide whether remove buttons may appear. getView reuses rows through a holder kept in the row's
 * tag, and each remove button's tag holds that same holder, so onClick finds the member last bound
 * to that row. setListener must be called before any remove button is tapped, since onClick calls
 * the listener directly.
 */
package com.dravano.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.dravano.config3.Analytics;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;

import java.util.List;

public final class GroupMemberAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private List<Message3> members;
	private String creatorId;
	private boolean isOwner;
	private GroupMemberClickListener listener;
	private int blackColor, black50Color;
	private float bigFontSize, smallFontSize;
	private boolean showVirtualUserIcon;
	private String currentUserId;

	GroupMemberAdapter(Context context, List<Message3> members, String creatorId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.members = members;
		this.creatorId = creatorId;
		// creatorId must be non-null, since equals is called on it.
		this.isOwner = creatorId.equals(ContactRepository.getInstance().getSelfContact().getUserId());
		blackColor = this.context.getResources().getColor(R.color.mirage_black);
		black50Color = this.context.getResources().getColor(R.color.mirage_black_50);
		bigFontSize = this.context.getResources().getDimensionPixelSize(R.dimen.font_size_big_mirage);
		smallFontSize = this.context.getResources().getDimensionPixelSize(R.dimen.font_size_small_mirage);
		// True is passed as the default for this key.
		showVirtualUserIcon = ConfigurationManager.getInstance().getBoolean(
				"Group.ShowVirtualUserIconInGroupMembersScreen", true);
		currentUserId = ContactRepository.getInstance().getSelfContact().getUserId();
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return members.get(position).getId();
	}

	/**
	 * These three counters are shared by all rows; lastPosition is compared with each new position
	 * to tell scrolling down from scrolling up when picking placeholder colors.
	 */
	private int lastPosition = -1;
	private int previousColorIndex = 0;
	private int nextColorIndex = 0;
	/**
	 * Placeholder backgrounds for members without a picture url, picked by index.
	 */
	int[] ballDrawables = { R.drawable.ball_brown, R.drawable.ball_blue, R.drawable.circular_black_background };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Replaced by the holder stored in the tag when the row is recycled.
		GroupMemberViewHolder holder = new GroupMemberViewHolder(this);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_member_list_item, parent, false);
			holder.usernameView = (TextView) convertView.findViewById(R.id.user_username);
			holder.fullNameView = (TextView) convertView.findViewById(R.id.user_full_name);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.user_pic);
			holder.separatorView = convertView.findViewById(R.id.separator1);
			holder.creatorView = (TextView) convertView.findViewById(R.id.creator_text);
			holder.removeButton = (ImageView) convertView.findViewById(R.id.x_img);
			// The holder in the button's tag is what onClick reads back.
			holder.removeButton.setOnClickListener(this);
			holder.removeButton.setTag(holder);
			holder.virtualIconView = (ImageView) convertView.findViewById(R.id.virtual_user_icon);
			holder.verifiedIconView = (ImageView) convertView.findViewById(R.id.verified_icon);
			convertView.setTag(holder);
		} else {
			holder = (GroupMemberViewHolder) convertView.getTag();
		}

		Message3 member = (Message3) getItem(position);
		// Set on every bind so a recycled row's remove button refers to its current member.
		holder.member = member;

		String fullName = member.getFullName();
		String username = member.getUsername();

		// The current user is shown as the localized "you" text with no username.
		if (member.getUserId().equals(currentUserId)) {
			fullName = context.getResources().getString(R.string.you);
			username = "";
		}
		boolean isFullNameEmpty = Analytics.c(fullName);
		boolean isUsernameEmpty = Analytics.c(username);
		// With neither full name nor username, the display name is shown as the full name.
		if (isFullNameEmpty && isUsernameEmpty) {
			fullName = member.getDisplayName();
			isFullNameEmpty = false;
		}

		holder.fullNameView.setText(fullName);
		holder.usernameView.setText(username);
		holder.fullNameView.setVisibility(isFullNameEmpty ? View.GONE : View.VISIBLE);
		holder.usernameView.setVisibility(isUsernameEmpty ? View.GONE : View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fullNameView.getLayoutParams();

		// With only one line of text the ABOVE rule is cleared (anchor 0) so the name isn't pinned
		// above the center view; with both lines the full name sits above it.
		if (isUsernameEmpty || isFullNameEmpty) {
			params.addRule(RelativeLayout.ABOVE, 0);
		} else {
			params.addRule(RelativeLayout.ABOVE, R.id.center);
		}

		holder.fullNameView.setLayoutParams(params);

		// The username gets the small grey style when it is secondary or hidden, and the big black
		// style only when it is the sole text shown.
		if (isUsernameEmpty || !isFullNameEmpty) {
			holder.usernameView.setTextColor(black50Color);
			holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
		} else {
			holder.usernameView.setTextColor(blackColor);
			holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigFontSize);
		}

		if (!TextUtils.isEmpty(member.getUrl())) {
			GlobalContext.getImageCache().a(member.getUrl());
			member.loadImageInto(holder.avatarView);
			// Clears any placeholder ball left from when this recycled row showed a member without
			// a picture.
			holder.avatarView.setBackgroundColor(Color.TRANSPARENT);
		} else {

			// Removes a bitmap left from the row's previous member.
			holder.avatarView.setImageBitmap(null);
			if (holder.colorIndex == -1) {
				if (position > lastPosition) {
					// Adding the array length before the modulo keeps the index non-negative; with
					// three drawables, nextColorIndex 2 gives (2+1+3)%3 = 0, and on the other
					// branch previousColorIndex 0 gives (0-1+3)%3 = 2.
					holder.colorIndex = (((nextColorIndex + 1) + ballDrawables.length) % ballDrawables.length);
					nextColorIndex = holder.colorIndex;
				} else {
					holder.colorIndex = (((previousColorIndex - 1) + ballDrawables.length) % ballDrawables.length);
					previousColorIndex = holder.colorIndex;
				}
			}
			holder.avatarView.setBackgroundResource(ballDrawables[holder.colorIndex]);
		}
		holder.creatorView.setVisibility(member.getUserId().equals(creatorId) ? View.VISIBLE : View.GONE);
		// Remove is offered only to the group owner, and never on the creator's row.
		holder.removeButton.setVisibility((isOwner && holder.creatorView.getVisibility() == View.GONE) ? View.VISIBLE
				: View.GONE);
		// The last row hides its separator.
		holder.separatorView.setVisibility(position == (members.size() - 1) ? View.GONE : View.VISIBLE);
		// With the flag off, the icon keeps whatever visibility the layout or the row's previous
		// binding left.
		if (showVirtualUserIcon) {
			holder.virtualIconView.setVisibility(TextUtils.isEmpty(member.getUsername()) ? View.VISIBLE : View.GONE);
		}
		holder.verifiedIconView.setVisibility(member.isVerified() ? View.VISIBLE : View.GONE);
		// Saved for the next call's scroll-direction comparison.
		lastPosition = position;
		return convertView;
	}

	@Override
	public void onClick(View v) {
		GroupMemberViewHolder holder = (GroupMemberViewHolder) v.getTag();
		Message3 member = holder.member;
		listener.onMemberClick(member);
	}

	public void setListener(GroupMemberClickListener listener) {
		this.listener = listener;
	}
}
