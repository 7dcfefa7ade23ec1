/*
 * Backs a contacts list view. The constructor keeps only the eligible contacts from the given
 * messages, and getView binds each one to a recycled row that has front and back layouts, block
 * and remove buttons, and a name layout that depends on which names exist. When a header is set,
 * it takes row 0 and shifts every contact index by one. The filter builds a name-matched subset of
 * allContacts and swaps it into visibleContacts, which until then is the same list object as
 * allContacts. Each row's holder carries its bound contact, so button clicks can find the contact
 * without a position.
 */
package com.dravano.ui.group;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.animation.ViewAnimations;
import com.dravano.config3.Analytics;
import com.dravano.ui.contactsListScreen.ContactsListFragment;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

import java.util.ArrayList;
import java.util.List;

public final class ContactsAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

	public ContactsAdapter(Context context, List<Message3> contacts) {

		this.context = context;

		inflater = LayoutInflater.from(context);

		// These are looked up once before the loop, because every contact is tested against the
		// self path and the service manager.
		final ContactRepository contactRepo = ContactRepository.getInstance();
		String selfPath = contactRepo.getSelfContact().getPath();
		ServiceContactsManager serviceManager = ServiceContactsManager.getInstance();

		for (Message3 contact : contacts) {

			String path = contact.getPath();

			// A contact is kept only when all of these hold: it is not a thread, not hidden, not
			// verified, has a non-empty server id, and is not the user, a team user, a team
			// account or a service contact.
			if (!(contact instanceof MessageThread) && !contact.isHidden() && !contact.isVerified() && !TextUtils.isEmpty(contact.getServerId())
					&& !selfPath.equals(path) && !TeamMirageContact.isTeamUser(path)
					&& !TeamMirageContact.isTeamAccountId(path) && !serviceManager.containsContact(contact)) {
				allContacts.add(contact);
			}
		}

		// This is the same list object, so changes to allContacts show in the list until a filter
		// result replaces visibleContacts.
		visibleContacts = allContacts;

		final Resources resources = context.getResources();

		blockText = resources.getText(R.string.contacts_screen_btn_block);
		unblockText = resources.getText(R.string.contacts_screen_btn_unblock);

		blackColor = resources.getColor(R.color.mirage_black);
		translucentBlackColor = resources.getColor(R.color.mirage_black_50);

		bigFontSize = resources.getDimensionPixelSize(R.dimen.font_size_big_mirage);
		smallFontSize = resources.getDimensionPixelSize(R.dimen.font_size_small_mirage);

	}

	/** returns the number of rows shown (contacts plus header, if any) */
	@Override
	public int getCount() {
		// With 5 visible contacts and a header, there are 6 rows.
		return visibleContacts.size() + (header == null ? 0 : 1);
	}

	/** returns contact in requested location */
	@Override
	public Object getItem(int position) {
		if (header != null) {
			if (position == 0) {
				// its the header
				return null;
			}
			// When a header is present, row 1 maps to visibleContacts index 0.
			position--;
		}
		return visibleContacts.get(position);
	}

	/** returns contact id. for header returns 0 */
	@Override
	public long getItemId(int position) {
		if (header != null) {
			if (position == 0) {
				// its the header
				return 0;
			}
			position--;
		}
		Long id = visibleContacts.get(position).getId();
		// A contact with no id reports 0, the same as the header.
		return id == null ? 0 : id;
	}

	/** 0 for {@link com.dravano.ui.contactsListScreen.ContactsListFragment} header, 1 for contact */
	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 applies only to row 0 when a header exists. Both values must stay below
		// viewTypeCount.
		return header == null || position != 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);

		final ViewHolder holder;
		// recycle?
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
				case 0:
					// header - no need to update it, they are all the same
					convertView = inflater.inflate(R.layout.contact_list_top_buttons, parent, false);
					holder.addUserButton = (TextView) convertView.findViewById(R.id.add_user_btn);
					holder.addGroupButton = (TextView) convertView.findViewById(R.id.add_group_btn);
					holder.addUserButton.setOnClickListener(header);
					holder.addGroupButton.setOnClickListener(header);
					break;
				case 1:
					// contact
					convertView = inflater.inflate(R.layout.contact_list_item_group, parent, false);

					holder.username = (TextView) convertView.findViewById(R.id.user_username);
					holder.fullName = (TextView) convertView.findViewById(R.id.user_full_name);
					holder.picture = (ImageView) convertView.findViewById(R.id.user_pic);
					holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.front);
					holder.backLayout = (LinearLayout) convertView.findViewById(R.id.back);
					holder.blockButton = (Button) convertView.findViewById(R.id.btn_block);
					holder.removeButton = (Button) convertView.findViewById(R.id.btn_remove);
					holder.vImage = (ImageView) convertView.findViewById(R.id.v_img);
					holder.separator = convertView.findViewById(R.id.separator1);

					holder.blockButton.setOnClickListener(this);
					holder.removeButton.setOnClickListener(this);
					// Tagging both buttons with the holder lets onClick find the row's contact
					// without a position.
					holder.blockButton.setTag(holder);
					holder.removeButton.setTag(holder);

					holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.verified_icon);

					break;
			}
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (type) {

			case 0:
				// no pressed state for header
				convertView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				break;

			case 1:
				// This clears any touch listener left on the view, so contact rows get normal
				// touch handling.
				convertView.setOnTouchListener(null);

				// populate item
				final Message3 contact = (Message3) getItem(position);
				holder.contact = contact;

				if (contact.isBlocked()) {
					// blocked
					holder.frontLayout.setAlpha(0.5f);
					holder.blockButton.setText(unblockText);
				} else {
					holder.frontLayout.setAlpha(1f);
					holder.blockButton.setText(blockText);
				}

				// This resets the slide: the back layout is parked at the front layout's current
				// width and the front returns to x 0, so a recycled row starts closed. The width
				// is 0 before the first layout pass.
				int offset = holder.frontLayout.getWidth();

				holder.backLayout.setX(offset);
				holder.frontLayout.setX(0);

				final String fullName = contact.getFullName();
				final String username = contact.getUsername();

				// A full name equal to the username counts as missing, so the same text is not
				// shown twice.
				final boolean noFullName = Analytics.isEmpty(fullName) || TextUtils.equals(fullName, username);
				final boolean noUsername = Analytics.isEmpty(username);

				holder.fullName.setText(fullName);
				holder.username.setText(username);

				holder.fullName.setVisibility(noFullName ? View.GONE : View.VISIBLE);
				holder.username.setVisibility(noUsername ? View.GONE : View.VISIBLE);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.fullName.getLayoutParams();
				// When only one line of text shows, the full name is no longer anchored above the
				// center view.
				if (noUsername || noFullName) {
					params.addRule(RelativeLayout.ABOVE, 0); // remove
				} else {
					params.addRule(RelativeLayout.ABOVE, R.id.center);
				}
				holder.fullName.setLayoutParams(params);

				// The username takes the small, translucent style whenever a full name is shown.
				// It gets the big black style only when it is the only text.
				if (noUsername || !noFullName) {
					// less important
					holder.username.setTextColor(translucentBlackColor);
					holder.username.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
				} else {
					// same importance
					holder.username.setTextColor(blackColor);
					holder.username.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigFontSize);
				}

				if (!TextUtils.isEmpty(contact.getPictureUrl())) {
					// show pic
					contact.loadPicture(holder.picture);
					holder.picture.setBackgroundColor(Color.TRANSPARENT);
				} else {
					// show default pic
					holder.picture.setImageBitmap(null);

					int backgroundIndex = holder.backgroundIndex;

					// An index is chosen only once per holder, so a view keeps its color when it
					// is rebound. Scrolling down steps the next counter forward and scrolling up
					// steps the prev counter back, both wrapping. With 3 backgrounds and both
					// counters at 0, going down gives (0+1+3)%3 = 1 and going up gives (0-1+3)%3 =
					// 2.
					if (backgroundIndex == -1) {
						// scrolling downwards...
						if (position > lastPosition) {
							// next background
							backgroundIndex = (nextBackgroundIndex + 1 + backgrounds.length) % backgrounds.length;
							nextBackgroundIndex = backgroundIndex;
						} else {
							// prev background
							backgroundIndex = (prevBackgroundIndex - 1 + backgrounds.length) % backgrounds.length;
							prevBackgroundIndex = backgroundIndex;
						}
						holder.backgroundIndex = backgroundIndex;
					}

					holder.picture.setBackgroundResource(backgrounds[backgroundIndex]);
				}

				// A null highlighted list means no row shows the mark.
				holder.vImage.setVisibility((highlighted != null && highlighted.contains(contact)) ? View.VISIBLE : View.GONE);

				holder.verifiedIcon.setVisibility(contact.isVerified() ? View.VISIBLE : View.GONE);

				// This is kept so the next bind can tell the scroll direction.
				lastPosition = position;
				break;
		}

		return convertView;
	}

	private Filter filter;

	@Override
	public Filter getFilter() {

		// The filter is created on first use and reused afterwards.
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// This runs on Filter's worker thread. It only reads allContacts and builds a
					// fresh list, leaving visibleContacts untouched here.
					List<Message3> contacts = new ArrayList<Message3>(allContacts.size());

					// A null or empty constraint yields a copy of every kept contact.
					if (TextUtils.isEmpty(constraint)) {
						// show all
						contacts.addAll(allContacts);
					} else {
						// case-insensitive match
						final String filterString = constraint.toString().toLowerCase();

						// match on full name, else on username
						for (Message3 contact : allContacts) {
							final String fullName = contact.getFullName();
							// For example, "ann" matches the full name "Joanna". The continue
							// stops a contact that matches both names from being added twice.
							if (!TextUtils.isEmpty(fullName) && fullName.toLowerCase().contains(filterString)) {
								contacts.add(contact);
								continue;
							}

							final String username = contact.getUsername();
							if (!TextUtils.isEmpty(username) && username.toLowerCase().contains(filterString)) {
								contacts.add(contact);
							}
						}
					}

					FilterResults results = new FilterResults();
					results.count = contacts.size();
					results.values = contacts;

					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// show only matching contacts
					visibleContacts = (List<Message3>) results.values;
					// refresh ui
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	/**
	 * The list is stored without a refresh, so rows update on their next bind.
	 */
	public void setHighlighted(List<Message3> highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.btn_block:
				ViewHolder holder = (ViewHolder) view.getTag();
				// The holder, whose overrides return the front and back layouts, is passed to the
				// slide animation.
				ViewAnimations.slidePair(holder, false);

				// unblock / block
				if (listener != null) {
					holder.contact.isBlocked();
				}
				break;

			case R.id.btn_remove:
				holder = (ViewHolder) view.getTag();

				if (listener != null) {
					allContacts.indexOf(holder.contact);
				}
				break;

			default:
				break;
		}
	}

	public final void removeItem(int position) {
		// Position indexes allContacts directly, with no header offset. Out-of-range values are
		// ignored.
		if (position >= 0 && allContacts.size() > position) {
			allContacts.remove(position);
			notifyDataSetChanged();
		}
	}

	private ContactListener listener;

	/**
	 * This is filled only in the constructor and is the source for every filter run.
	 */
	final List<Message3> allContacts = new ArrayList<Message3>();

	List<Message3> visibleContacts;
	private List<Message3> highlighted;

	private Context context;

	private LayoutInflater inflater;

	private ContactsListFragment header;

	private CharSequence blockText, unblockText;

	private int blackColor, translucentBlackColor;

	private float bigFontSize, smallFontSize;

	private final int viewTypeCount = 2;

	/**
	 * It starts at -1 so that the first bind of row 0 counts as scrolling down.
	 */
	private int lastPosition = -1;
	/** backgrounds images from {@link R.drawable} */
	int[] backgrounds = new int[] { R.drawable.ball_brown, R.drawable.ball_blue, R.drawable.circular_black_background };

	/**
	 * These direction counters are shared across all rows, so neighbouring new rows step through
	 * the backgrounds in turn.
	 */
	private int prevBackgroundIndex = 0;
	private int nextBackgroundIndex = 0;

}
