/*
 * Backs the contacts ListView with one flat position space built from a sectioned item list: a top
 * row of add buttons at position 0, then Recent, Groups, Contacts and Blocked, each preceded by a
 * header row when it is non-empty. The caller supplies allItems already ordered by section and
 * passes each section's size to setSectionCounts. updateSectionPositions turns those sizes into
 * header positions, and getCount, getItem, getItemViewType and getView all translate a list
 * position through countHeadersBefore. The Filter builds a reduced displayItems list with its own
 * per-section counts and switches the adapter to searchMode, after which the search-side counters
 * and positions are used. Button clicks come back to onClick, which forwards the row's item to the
 * per-section ContactRowListener chosen in getView.
 */
package com.dravano.ui.contactsListScreen;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.animation.ViewAnimations;
import com.dravano.config3.Analytics;
import com.dravano.ui.group.EditGroupFragment;
import com.dravano.ui.widget.SectionedAdapterListener;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ContactsListAdapter extends BaseAdapter
    implements OnClickListener, Filterable, SectionedAdapterListener {

  private ContactActionListener listener;

  /**
   * Rows are read from displayItems. It starts as the same list object as allItems and is replaced
   * by the filtered list when a filter result is published.
   */
  List<Media> displayItems;
  /**
   * Full list in section order (Recent, Groups, Contacts, Blocked): the list object passed to the
   * constructor, not a copy. removeItem deletes from it, so the caller's list changes too, and the
   * filter always searches it.
   */
  List<Media> allItems;

  private FragmentActivity activity;
  private LayoutInflater inflater;
  /**
   * The owning fragment. When non-null it enables the top row at position 0 and receives the top
   * buttons' clicks. onClick also calls its saveScrollPosition and onMemberVolumeChanged.
   */
  private ContactsListFragment sectionListener;
  /**
   * Created lazily by getFilter and reused afterwards.
   */
  private Filter filter;
  private final int viewTypeCount = 4;
  
  private int lastBoundPosition = -1;
  private int scrollPosition = 0;
  private int scrollOffset = 0;
  
  /**
   * One handler per section behaviour; getView picks one per row and stores it in the row's
   * holder.
   */
  private ContactSwipeActions contactSwipeActions;
  private MemberRowActions memberRowActions;
  private MemberSwipeActions memberSwipeActions;
  private BlockedRowActions blockedRowActions;
  private ContactRowActions contactRowActions;
  
  /**
   * Resource values resolved once in the constructor and reused by every bind; the text sizes are
   * in pixels.
   */
  private CharSequence blockText;
  private CharSequence unblockText;
  private int titleColor;
  private int subtitleColor;
  private float titleTextSize;
  private float subtitleTextSize;

  private CharSequence recentTitle;
  private CharSequence groupsTitle;
  private CharSequence contactsTitle;
  private CharSequence blockedTitle;
    
  /**
   * Rebuilds all five row handlers around the new listener. getView copies these handler fields
   * into each holder, so rows bound before the first call get a null handler, and rows already
   * bound keep their old handler until they are rebound.
   */
  public final void setListener(final ContactActionListener listener) {
    this.listener = listener;
    
    contactSwipeActions = new ContactSwipeActions(listener);
    memberRowActions = new MemberRowActions(listener);
    memberSwipeActions = new MemberSwipeActions(listener);
    blockedRowActions = new BlockedRowActions(listener);
    contactRowActions = new ContactRowActions(listener);
  }

  /**
   * Caches strings, colors and pixel sizes from the activity's resources so that binding does no
   * resource lookups. allItems and displayItems both start as the caller's list itself.
   */
  private ContactsListAdapter(final FragmentActivity activity, 
      final List<Media> objects) {
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
    allItems = objects;
    displayItems = objects;
    
    final Resources resources = activity.getResources();
    blockText = resources.getText(R.string.contacts_screen_btn_block);
    unblockText = resources.getText(R.string.contacts_screen_btn_unblock);
    titleColor = resources.getColor(R.color.mirage_black);
    subtitleColor = resources.getColor(R.color.mirage_black_50);
    titleTextSize = resources.getDimensionPixelSize(R.dimen.font_size_big_mirage);
    subtitleTextSize = resources.getDimensionPixelSize(R.dimen.font_size_small_mirage);

    recentTitle = resources.getText(R.string.contact_screen_section_header_recent);
    groupsTitle = resources.getText(R.string.contact_screen_section_header_groups);
    contactsTitle = resources.getText(R.string.contact_screen_section_header_contacts);
    blockedTitle = resources.getText(R.string.contact_screen_section_header_blocked);
  }
  
  /**
   * The only public constructor; a non-null fragment turns on the top row at position 0.
   */
  public ContactsListAdapter(final FragmentActivity activity, 
      final List<Media> objects, ContactsListFragment listener) {
    this(activity, objects);

    sectionListener = listener;
  }
  
  /**
   * Counts the items plus the top row and one header per non-empty section.
   */
  @Override
  public int getCount() {
    final int childCount = displayItems.size();
    
    // The top row adds one when the fragment is set, and each non-empty section adds a header.
    // E.g. counts 2, 3, 5, 1 with 11 items give 11 + 1 + 4 = 16 rows, positions 0 to 15.
    int headerCount = (sectionListener == null) ? 0 : 1;
    if (searchMode) {
      if (searchRecentCount > 0)      headerCount++;
      if (searchGroupsCount > 0)      headerCount++;
      if (searchContactsCount > 0)    headerCount++;
      if (searchBlockedCount > 0)     headerCount++;
    } else {
      if (recentCount > 0)      headerCount++;
      if (groupsCount > 0)      headerCount++;
      if (contactsCount > 0)    headerCount++;
      if (blockedCount > 0)     headerCount++;
    }
    return childCount + headerCount;
  }

  @Override
  public Object getItem(int position) {
    // Converts a list position to a displayItems index by dropping the headers above it and then
    // the top row. E.g. with counts 2, 3, 5, 1 the headers sit at 1, 4, 8 and 14. Position 9 has
    // three headers above it and maps to 9 - 3 - 1 = 5, the first contact.
    if (sectionListener != null) {
      if (position == 0)  return null;
      position = position - countHeadersBefore(position);
      position = (position > 0) ? position - 1 : position;
    }
    // Out-of-range indexes return null instead of throwing.
    return (displayItems.size() > position && position >= 0) ? displayItems.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Same mapping as getItem; the top row and an item without an id both report 0.
    if (sectionListener != null) {
      if (position == 0)  return 0;
      int headerCount = countHeadersBefore(position);
      position = position - headerCount - 1;  //  minus main header
    }
    final Long id = displayItems.get(position).getId();
    return (id == null) ? 0 : id;
  }

  @Override
  public View getView(int position, final View convertView, final ViewGroup parent) {
    // The view type decides which layout is inflated and which bind branch runs. ListView only
    // hands back a convertView of the same type, so a recycled row's holder already has the fields
    // this type needs.
    final int viewType = getItemViewType(position);
    
    View row = null;
    ContactViewHolder holder = null;
    
    // offset is this row's displayItems index, found the same way as in getItem.
    int headerCount = countHeadersBefore(position);
    int offset = position - headerCount;
    offset = offset - 1;  //  minus main header
    
    // countingPosition names the row's section (0 Recent, 1 Groups, 2 Contacts, 3 Blocked) from
    // the cumulative counts of the active mode. E.g. counts 2, 3, 5, 1 and offset 5: 2 + 3 <= 5 <
    // 10 gives Contacts. An offset that fits no branch stays 0.
    int countingPosition = 0;
    if (searchMode) {
      if (searchRecentCount > 0 && offset < searchRecentCount) {
        countingPosition = 0;
      } else if (searchGroupsCount > 0 && searchRecentCount <= offset && offset < searchRecentCount + searchGroupsCount) {
        countingPosition = 1;
      } else if (searchContactsCount > 0 && searchRecentCount + searchGroupsCount <= offset && offset < searchRecentCount + searchGroupsCount + searchContactsCount) {
        countingPosition = 2;
      } else if (searchBlockedCount > 0 && searchRecentCount + searchGroupsCount + searchContactsCount <= offset) {
        countingPosition = 3;
      }
    } else {
      if (this.recentCount > 0 && offset < this.recentCount) {
        countingPosition = 0;
      } else if (this.groupsCount > 0 && this.recentCount <= offset && offset < this.recentCount + this.groupsCount) {
        countingPosition = 1;
      } else if (this.contactsCount > 0 && this.recentCount + this.groupsCount <= offset && offset < this.recentCount + this.groupsCount + this.contactsCount) {
        countingPosition = 2;
      } else if (this.blockedCount > 0 && this.recentCount + this.groupsCount + this.contactsCount <= offset) {
        countingPosition = 3;
      }
    }
    
    // Only a fresh row is inflated and wired; the click listeners and tags set here stay with the
    // row when it is recycled.
    if (convertView == null) {
      holder = new ContactViewHolder();
      switch (viewType) {
        case 0:
          row = inflater.inflate(R.layout.contact_list_top_buttons, parent, false);
          holder.addUserButton = (TextView) row.findViewById(R.id.add_user_btn);
          holder.addGroupButton = (TextView) row.findViewById(R.id.add_group_btn);
          
          // The fragment itself handles the add-user and add-group taps.
          holder.addUserButton.setOnClickListener(sectionListener);
          holder.addGroupButton.setOnClickListener(sectionListener);
          break;
          
        case 1://user row
          row = inflater.inflate(R.layout.contact_list_item, parent, false);
          holder.fullNameView = (TextView) row.findViewById(R.id.user_full_name);
          holder.usernameView = (TextView) row.findViewById(R.id.user_username);
          holder.avatarView = (ImageView) row.findViewById(R.id.user_pic);
          holder.frontLayer = (RelativeLayout) row.findViewById(R.id.front);
          holder.backLayer = (LinearLayout) row.findViewById(R.id.back);
          holder.leftButton = (Button) row.findViewById(R.id.btn_left);
          holder.rightButton = (Button) row.findViewById(R.id.btn_right);
          holder.separatorView = (View) row.findViewById(R.id.separator1);

          // Both buttons report to onClick, which reads the holder from the tag to learn which
          // item and handler the row currently has.
          holder.leftButton.setOnClickListener(this);
          holder.rightButton.setOnClickListener(this);
          holder.leftButton.setTag(holder);
          holder.rightButton.setTag(holder);
          
          holder.verifiedIcon = (ImageView) row.findViewById(R.id.verified_icon);

          break;
          
        case 2: //group row
          row = inflater.inflate(R.layout.group_list_item, parent, false);
          holder.fullNameView = (TextView) row.findViewById(R.id.group_name);
          holder.avatarView = (ImageView) row.findViewById(R.id.user_pic);
          holder.frontLayer = (RelativeLayout) row.findViewById(R.id.front);
          holder.backLayer = (LinearLayout) row.findViewById(R.id.back);
          holder.leftButton = (Button) row.findViewById(R.id.btn_left);
          holder.rightButton = (Button) row.findViewById(R.id.btn_right);
          holder.separatorView = (View) row.findViewById(R.id.separator1);
          
          holder.leftButton.setOnClickListener(this);
          holder.rightButton.setOnClickListener(this);
          holder.leftButton.setTag(holder);
          holder.rightButton.setTag(holder);

          holder.infoButton = (ImageButton) row.findViewById(R.id.i_img);
          holder.mutedButton = (ImageButton) row.findViewById(R.id.muted_img);
          holder.infoButton.setTag(holder);
          holder.mutedButton.setTag(holder);
          holder.infoButton.setOnClickListener(this);
          holder.mutedButton.setOnClickListener(this);

          break;

        case 3: //header
          // A header row is the TextView itself; its holder stays empty.
          row = inflater.inflate(R.layout.contacts_list_section_header, parent, false);
          break;
          
        default:
          break;
      }
      // Storing the holder lets a recycled row skip the findViewById lookups.
      row.setTag(holder);
    } else {
      row = convertView;
      holder = (ContactViewHolder) row.getTag();
    }
  
    switch (viewType) {
      case 0: //header
        // A new listener is set on each bind. Returning false leaves the event unconsumed, so the
        // row still handles it.
        row.setOnTouchListener(new OnTouchListener() {
          //  Manually dispatch touch events to the header's buttons; they are usually ignored.
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            v.findViewById(R.id.add_user_btn).onTouchEvent(event);
            v.findViewById(R.id.add_group_btn).onTouchEvent(event);
            return false;
          }
        });
        break;
        
      case 1: //user row
      case 2: //group row
        // getItem maps the position to the item this row shows.
        final Media media = (Media) getItem(position);
        
        row.setOnTouchListener(null);
      
        switch (countingPosition) {
          case 0:   // recent
            holder.leftButton.setVisibility(View.VISIBLE);
              
            // A Recent row can hold either a contact or a group, so the item's class picks the
            // binder.
            if (media instanceof Message3) {
              bindContactRow((Message3)media, holder, 0);
            } else if (media instanceof MessageThread) {
              bindMemberRow(media, holder, 0);
            }

            break;
            
          case 1:   // groups
            holder.leftButton.setVisibility(View.VISIBLE);
            
            bindMemberRow(media, holder, 1);
            break;
            
          case 2:   // contacts: no left button
            holder.leftButton.setVisibility(View.GONE);
            
            bindContactRow((Message3)media, holder, 2);
            break;
            
          case 3:   // blocked
            holder.leftButton.setVisibility(View.VISIBLE);
    
            bindContactRow((Message3)media, holder, 3);
            break;
        }
        
        // The avatar is loaded after binding, in every section.
        media.loadImageInto(holder.avatarView);

        // The separator is hidden on a row whose position is one less than any of the four
        // recorded header positions, the last row before that position. E.g. with the groups
        // header at 4, row 3 has no separator.
        final View separator = holder.separatorView;
        boolean shouldHide = false;
        if (searchMode) {
          shouldHide = 
              position == (searchRecentHeaderPos - 1) || 
              position == (searchGroupsHeaderPos - 1) || 
              position == (searchContactsHeaderPos - 1) || 
              position == (searchBlockedHeaderPos - 1);
        } else {
          shouldHide = 
              position == (recentHeaderPos - 1) || 
              position == (groupsHeaderPos - 1) || 
              position == (contactsHeaderPos - 1) || 
              position == (blockedHeaderPos - 1);
        }
        separator.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
  
        // onClick calls the handler chosen here. In Recent, a contact row gets contactSwipeActions
        // and a group row gets memberRowActions.
        ContactRowListener listener = null;
        switch (countingPosition) {
          case 0: //  recent
            listener = (media instanceof Message3) ? contactSwipeActions : memberRowActions;
            break;
          case 1: //  groups
            listener = memberSwipeActions;
            break;
          case 2: //  contacts
            listener = blockedRowActions;
            break;
          case 3: //  blocked
            listener = contactRowActions;
            break;
        }
        holder.actionHandler = listener;

        lastBoundPosition = position;
        break;
  
      case 3: //header
        // Touch events are passed to the header TextView and left unconsumed.
        row.setOnTouchListener(new OnTouchListener() {
          //  Manually pass touch events to the header view; they are usually ignored.
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            ((TextView)v).onTouchEvent(event);
            return false;
          }
        });

        // The title comes from matching the position against the active mode's header positions; a
        // position that matches none shows an empty title.
        final TextView tv = (TextView) row;
        CharSequence title = "";
        if (searchMode) {
          if (position == searchRecentHeaderPos && searchRecentCount > 0) {
            title = recentTitle;
          } else if (position == searchGroupsHeaderPos && searchGroupsCount > 0) {
            title = groupsTitle;
          } else if (position == searchContactsHeaderPos && searchContactsCount > 0) {
            title = contactsTitle;
          } else if (position == searchBlockedHeaderPos && searchBlockedCount > 0) {
            title = blockedTitle;
          }
        } else {
          if (position == recentHeaderPos && recentCount > 0) {
            title = recentTitle;
          } else if (position == groupsHeaderPos && groupsCount > 0) {
            title = groupsTitle;
          } else if (position == contactsHeaderPos && contactsCount > 0) {
            title = contactsTitle;
          } else if (position == blockedHeaderPos && blockedCount > 0) {
            title = blockedTitle;
          }
        }
        tv.setText(title);
      break;
    }
    
    return row;
  }
  
  /**
   * Binds a group row. countingPosition 0 (Recent) labels the buttons hide and mute or unmute.
   * countingPosition 1 (Groups) labels them mute or unmute and delete or leave, with delete only
   * when the group owner's path equals the self contact's path. Other values leave the button
   * texts as they were.
   */
  private static void bindMemberRow(Media sender, ContactViewHolder holder, int countingPosition) {
    holder.item = sender;

    final MessageThread memberItem = (MessageThread) sender;
    switch (countingPosition) {
      case 0: 
        holder.leftButton.setText(R.string.contacts_screen_btn_hide);
        holder.rightButton.setText(memberItem.isMuted() ? 
            R.string.contacts_screen_btn_unmute : R.string.contacts_screen_btn_mute);
        break;
      case 1:
        holder.leftButton.setText(memberItem.isMuted() ? 
            R.string.contacts_screen_btn_unmute : R.string.contacts_screen_btn_mute);
        holder.rightButton.setText(
            ((MessageThread)sender).getOwner().getPath().equals(ContactRepository.getInstance().getSelfContact().getPath()) ?
                R.string.contacts_screen_btn_delete : R.string.contacts_screen_btn_leave);
        break;
    }

    // Resets any swipe state a recycled row carries: the back layer moves to the front layer's
    // width, off the right edge, and the front layer returns to 0. Before the first layout the
    // width is 0, so both layers start at 0.
    int elementWidth = holder.frontLayer.getWidth();
    holder.backLayer.setX(elementWidth);
    holder.frontLayer.setX(0);
    
    holder.fullNameView.setText(memberItem.getDisplayName());
    holder.fullNameView.setVisibility(View.VISIBLE);
    // The muted icon shows only for a muted group. These icons exist only in the group layout,
    // which getItemViewType picks for every MessageThread item.
    holder.mutedButton.setVisibility(memberItem.isMuted() ? View.VISIBLE : View.GONE);
    holder.infoButton.setVisibility(View.VISIBLE);
  }

  /**
   * Binds a contact row. row_position 0 (Recent) sets hide plus block or unblock by the contact's
   * state. 2 (Contacts) sets only the right button, since the left one is hidden. 3 (Blocked) sets
   * unblock and delete. A blocked contact's front layer is drawn at half opacity in every section.
   */
  private void bindContactRow(Message3 sender, ContactViewHolder holder, int row_position) {
    holder.item = sender;

    switch (row_position) {
      case 0: 
        holder.leftButton.setText(R.string.contacts_screen_btn_hide);
        
        holder.rightButton.setText(
            sender.isBlocked() ? 
                unblockText : blockText);
        break;
      case 2: 
        holder.rightButton.setText(
            sender.isBlocked() ? 
                unblockText : blockText);
        break;
      case 3: 
        holder.leftButton.setText(unblockText);
        holder.rightButton.setText(R.string.contacts_screen_btn_delete);
        break;
    }
    
    holder.frontLayer.setAlpha(sender.isBlocked() ? 0.5f : 1f);

    int elementWidth = holder.frontLayer.getWidth();
    holder.backLayer.setX(elementWidth);
    holder.frontLayer.setX(0);

    // noFull is set when Analytics.isEmpty reports the display name, or when the display name
    // equals the username, so the same text is not shown twice. noUsername follows
    // Analytics.isEmpty on the username.
    final String fullName = sender.getDisplayName();
    final String username = sender.getUrl2();
    boolean noFull = Analytics.isEmpty(fullName);
    if (fullName != null && fullName.equals(username)) noFull = true;
    boolean noUsername = Analytics.isEmpty(username);
    
    holder.fullNameView.setText(fullName);
    holder.usernameView.setText(username);
    holder.fullNameView.setVisibility(noFull ? View.GONE : View.VISIBLE);
    holder.usernameView.setVisibility(noUsername ? View.GONE : View.VISIBLE);
    // The full name is anchored above R.id.center only when both lines are shown; adding the rule
    // with anchor 0 clears it otherwise.
    final RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) holder.fullNameView.getLayoutParams();
    if (!noUsername && !noFull) {
      lparams.addRule(RelativeLayout.ABOVE, R.id.center);
    } else {
      lparams.addRule(RelativeLayout.ABOVE, 0);
    }
    holder.fullNameView.setLayoutParams(lparams);
    //  With only a username shown, it takes the title style
    if (!noUsername && noFull) {
      holder.usernameView.setTextColor(titleColor);
      // The sizes came from getDimensionPixelSize, so they are applied as COMPLEX_UNIT_PX and are
      // not scaled a second time as sp.
      holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
    } else {
      holder.usernameView.setTextColor(subtitleColor);
      holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
    }

    holder.verifiedIcon.setVisibility(sender.isVerified() ? View.VISIBLE : View.GONE);
  }

  @Override
  public Filter getFilter() {
    // The Filter is created once. Android runs performFiltering on a worker thread and
    // publishResults on the UI thread, and only publishResults writes the adapter's fields.
    if (filter == null) {
      filter = new Filter() {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Swaps in the filtered list and its section counts, then redraws. allItems is untouched.
          final Object[] values = (Object[]) results.values;
          // values[0] is the filtered list and values[1] holds the four section counts in the
          // order recent, groups, contacts, blocked.
          final List<Media> filteredContacts = (List<Media>) values[0];
          final int[] searchCounts = (int[]) values[1];
          searchRecentCount = searchCounts[0];
          searchGroupsCount = searchCounts[1];
          searchContactsCount = searchCounts[2];
          searchBlockedCount = searchCounts[3];
          // searchMode must be set before updateSectionPositions, which recomputes only the
          // positions of the active mode.
          searchMode = true;
          updateSectionPositions();
          displayItems = filteredContacts;
          notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          // The search always runs over the full list, never over a previous result.
          final List<Media> sortedContacts = allItems;
          return filter(sortedContacts, constraint);
        }

        private FilterResults filter(List<Media> objects, CharSequence constraint) {
          final FilterResults results = new FilterResults();
          final List<Media> filteredObjects = new ArrayList<Media>();

          //  For searches only
          final int[] searchCounts = new int[4];

          if (constraint != null) {
            // Matching is a case-insensitive substring test on the display name and on getUrl2,
            // both lowercased with the default locale. A group matches through its owner contact.
            final String filterPattern = constraint.toString().toLowerCase(Locale.getDefault()).trim();
            for (int i = 0; i < objects.size(); i++) {
              final Media object = objects.get(i);
              if (object instanceof MessageThread) {
                Message3 contact = ((MessageThread)object).getOwner();
                if (contact.getDisplayName().toLowerCase(Locale.getDefault()).contains(filterPattern) ||
                    contact.getUrl2().toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                  filteredObjects.add(object);
                  // Counts the match in its section by its own index in the full list, so an item
                  // listed in two sections counts once in each.
                  abstractOutSearchPosition(searchCounts, i);
                }
              } else if (object instanceof Message3) {
                if (((Message3)object).getDisplayName().toLowerCase(Locale.getDefault()).contains(filterPattern) ||
                    ((Message3)object).getUrl2().toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                  filteredObjects.add(object);
                  abstractOutSearchPosition(searchCounts, i);
                }
              } else {
                // Media that is neither a group nor a contact is always kept but counted in no
                // section.
                filteredObjects.add(object);
              }
            }
          } else {
            // Without a constraint, blocked contacts and groups with blocked owners are dropped
            // unless their getUrl2 value starts with "@". Kept items are counted in their sections
            // the same way.
            for (int i = 0; i < objects.size(); i++) {
              final Media object = objects.get(i);
              if (object instanceof MessageThread) {
                Message3 contact = ((MessageThread)object).getOwner();
                if (!contact.isBlocked() || 
                    contact.isBlocked() && contact.getUrl2().startsWith("@")) {
                  filteredObjects.add(object);
                  abstractOutSearchPosition(searchCounts, i);
                }
              } else if (object instanceof Message3) {
                if (!((Message3)object).isBlocked() || 
                    ((Message3)object).isBlocked() && ((Message3)object).getUrl2().startsWith("@")) {
                  filteredObjects.add(object);
                  abstractOutSearchPosition(searchCounts, i);
                }
              } else {
                filteredObjects.add(object);
              }
            }
          }
          // Packs the list and the counts together, since FilterResults carries a single values
          // object.
          results.values = new Object[] {filteredObjects, searchCounts};
          results.count = filteredObjects.size();
          return results;
        }

      };

    }
    return filter;
  }
  
  /**
   * Reports whether getFilter has ever been called, not whether a query is currently applied.
   */
  public boolean isFiltering() {
    return filter != null;
  }
  
  @Override
  public void onClick(View v) {
    // Every view that reaches here has its row's holder as its tag, set when the row was inflated.
    final ContactViewHolder vh = (ContactViewHolder) v.getTag();
    switch (v.getId()) {
      case R.id.btn_left:
        allItems.indexOf(vh.item);
        // The left button runs the row's left action and then slides the row closed.
        vh.actionHandler.onLeftAction(vh.item);
        ViewAnimations.slidePair(vh, false);
        break;

      case R.id.btn_right:
        // A Recent group row, whose right button toggles mute, stays open. Every other row slides
        // closed before its action runs.
        if (!(vh.actionHandler instanceof MemberRowActions)) {
          ViewAnimations.slidePair(vh, false);
        }
        allItems.indexOf(vh.item);
        vh.actionHandler.onRightAction(vh.item);
        break;

      case R.id.i_img:
        // The fragment saves its scroll position before the group editor is added on top of it.
        sectionListener.saveScrollPosition();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        // The editor receives the group's path under the "group id" key and is added to the
        // R.id.camera_activity container with slide animations.
        bundle.putString("group id", vh.item.getPath());
        EditGroupFragment fragment = (EditGroupFragment) Fragment.instantiate(activity, 
            EditGroupFragment.class.getName(), bundle);
        ft.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_right);
        ft.add(R.id.camera_activity, fragment);
        ft.commit();
        
        ViewAnimations.slidePair(vh, false);
        break;
        
      case R.id.muted_img:
        allItems.indexOf(vh.item);
        // Tapping the muted icon sends 0f, the value MemberRowActions passes for a muted group,
        // through the fragment rather than through the row handler.
        sectionListener.onMemberVolumeChanged(
            ((MessageThread)vh.item), 0f);
        ViewAnimations.slidePair(vh, false);
        break;
    } 
  }

  /**
   * The position is a list position, as getItem takes it; the top row and out-of-range positions
   * are ignored. The item leaves allItems from the section its row shows it in (a group is listed
   * in Recent and Groups), and that section's count drops, so the later rows keep their sections.
   * The row disappears at once only while displayItems is still allItems.
   */
  public void removeItem(int position) {
    final Object item = getItem(position);
    if (item != null) {
      final int[] shown = searchMode ? new int[] {searchRecentCount, searchGroupsCount, searchContactsCount, searchBlockedCount}
          : new int[] {recentCount, groupsCount, contactsCount, blockedCount};
      final int[] counts = {recentCount, groupsCount, contactsCount, blockedCount};
      // The loop walks the sections by the counts on screen (the search counts while searching) to
      // find the row's section. Meanwhile start adds up the full-list counts to find where that
      // section begins in allItems. E.g. with counts 2, 3, 5, 1, not searching, position 9 gives
      // index 5. It passes Recent (start 2) and Groups (start 5) and stops in Contacts, so the
      // item is looked up in allItems 5 to 9. The loop stops at section 3, so it never goes past
      // Blocked.
      int index = position - countHeadersBefore(position) - 1;
      int section = 0;
      int start = 0;
      for (; section < 3 && index >= shown[section]; section++) {
        index -= shown[section];
        start += counts[section];
      }
      allItems.remove(start + allItems.subList(start, start + counts[section]).indexOf(item));
      counts[section]--;
      // Storing the decremented counts recomputes the header positions of the active mode before
      // the list is redrawn.
      setSectionCounts(counts[0], counts[1], counts[2], counts[3]);
      notifyDataSetChanged();
    }
  }

  /**
   * Header layout for the full list. Each HeaderPos field is a list position computed by
   * updateSectionPositions, and each count is that section's size in allItems. A position holds a
   * header only while its count is above 0.
   */
  private int recentHeaderPos;
  int recentCount = 0;
  private int groupsHeaderPos;
  int groupsCount = 0;
  private int contactsHeaderPos;
  int contactsCount = 0;
  private int blockedHeaderPos;
  int blockedCount = 0;
  
  /**
   * The same values for the current search result, filled through the filter's publishResults.
   */
  private int searchRecentHeaderPos;
  int searchRecentCount = 0;
  private int searchGroupsHeaderPos;
  int searchGroupsCount = 0;
  private int searchContactsHeaderPos;
  int searchContactsCount = 0;
  private int searchBlockedHeaderPos;
  int searchBlockedCount = 0;

  /**
   * Selects which of the two sets getCount, getItem, getView and the other lookups use;
   * publishResults sets it.
   */
  boolean searchMode;
  
  @Override
  public int getItemViewType(int position) {
    // Type 0 is the top row, 3 a section header, 2 a group item and 1 any other item;
    // getViewTypeCount returns 4 to cover them.
    if (position == 0 && sectionListener != null) {
      return 0;
    }
    int viewType;
    
    boolean isHeader = false;
    if (searchMode) {
      isHeader = 
          position == searchRecentHeaderPos    && searchRecentCount > 0   ||
          position == searchGroupsHeaderPos    && searchGroupsCount > 0   ||
          position == searchContactsHeaderPos  && searchContactsCount > 0 ||
          position == searchBlockedHeaderPos   && searchBlockedCount > 0;
    } else {
      isHeader = 
          position == recentHeaderPos    && recentCount > 0   ||
          position == groupsHeaderPos    && groupsCount > 0   ||
          position == contactsHeaderPos  && contactsCount > 0 ||
          position == blockedHeaderPos   && blockedCount > 0;
    }
    
    if (isHeader) {
      viewType = 3;
    } else {
       // Any row that is neither the top row nor a header is typed by its item.
       Media media = (Media) getItem(position);
      if (media instanceof MessageThread) {
        viewType = 2;
      } else {
        viewType = 1;
      }
    }
    return viewType;
  }
  
  @Override
  public int getViewTypeCount() {
    return 4;
  }

  @Override
  public boolean isSectionHeader(int position) {
    return position == 3;
  }

  /**
   * Full-list section sizes. allItems must already be ordered Recent, Groups, Contacts, Blocked
   * with exactly these sizes, since every position lookup depends on them. While searchMode is
   * set, only the search header positions are recomputed here, so the full-list positions keep
   * their previous values.
   */
  public void setSectionCounts(int recent, int groups, int contacts, int blocked) {
    recentCount = recent;
    groupsCount = groups;
    contactsCount = contacts;
    blockedCount = blocked;
    
    updateSectionPositions();
  }
  
  /**
   * The search's section headers start unplaced; updateSectionPositions places them.
   */
  void resetSectionPositions() {
    searchRecentHeaderPos = 0;
    searchGroupsHeaderPos = 0;
    searchContactsHeaderPos = 0;
    searchBlockedHeaderPos = 0;
  }

  /**
   * Zeroes the search section counts so that incrementSectionPosition can count a new result from
   * scratch.
   */
  void resetSectionCounts() {
    searchRecentCount = 0;
    searchGroupsCount = 0;
    searchContactsCount = 0;
    searchBlockedCount = 0;
  }

  /**
   * Counts a search match in the section that holds index i of allItems.
   */
  void incrementSectionPosition(int i) {
    // Indexes past the contacts section all count as blocked, even when blockedCount is 0. E.g.
    // with counts 2, 3, 5, 0, index 10 still adds to searchBlockedCount.
    if (i < recentCount) {
      searchRecentCount++;
    } else if (i < recentCount + groupsCount) {
      searchGroupsCount++;
    } else if (i < recentCount + groupsCount + contactsCount) {
      searchContactsCount++;
    } else {
      searchBlockedCount++;
    }
  }

  /**
   * Lays out the header positions of the active mode. Recent's header is at 1 when present. Each
   * later header follows the previous header and its items, plus one row for itself when its
   * section is non-empty. E.g. counts 2, 3, 5, 1 give 1, 4, 8 and 14. An empty section's position
   * points at a row that is not a header, which is why every header check also tests the section's
   * count.
   */
  void updateSectionPositions() {
    //  Get section markers
    if (searchMode) {
      searchRecentHeaderPos = searchRecentCount > 0   ? 1 : 0;
      searchGroupsHeaderPos = searchRecentHeaderPos + searchRecentCount + (searchGroupsCount > 0   ? 1 : 0);
      searchContactsHeaderPos = searchGroupsHeaderPos + searchGroupsCount + (searchContactsCount > 0 ? 1 : 0);
      searchBlockedHeaderPos = searchContactsHeaderPos + searchContactsCount + (searchBlockedCount > 0   ? 1 : 0);
    } else {
      recentHeaderPos = recentCount > 0   ? 1 : 0;
      groupsHeaderPos = recentHeaderPos + recentCount + (groupsCount > 0   ? 1 : 0);
      contactsHeaderPos = groupsHeaderPos + groupsCount + (contactsCount > 0 ? 1 : 0);
      blockedHeaderPos = contactsHeaderPos + contactsCount + (blockedCount > 0   ? 1 : 0);
    }
  }

  /**
   * Counts the headers of non-empty sections that sit strictly above position p, so a header's own
   * position does not count itself. E.g. with headers at 1, 4, 8 and 14, p = 8 gives 2 and p = 9
   * gives 3.
   */
  private int countHeadersBefore(int p) {
    int pos = 0;

    if (searchMode) {
      pos += (p > searchRecentHeaderPos   && searchRecentCount > 0)               ? 1 : 0;
      pos += (p > searchGroupsHeaderPos   && searchGroupsCount > 0)               ? 1 : 0;
      pos += (p > searchContactsHeaderPos && searchContactsCount > 0)             ? 1 : 0;
      pos += (p > searchBlockedHeaderPos  && searchBlockedCount > 0)              ? 1 : 0;
    } else {
      pos += (p > recentHeaderPos   && recentCount > 0)               ? 1 : 0;
      pos += (p > groupsHeaderPos   && groupsCount > 0)               ? 1 : 0;
      pos += (p > contactsHeaderPos && contactsCount > 0)             ? 1 : 0;
      pos += (p > blockedHeaderPos  && blockedCount > 0)              ? 1 : 0;
    }
    return pos;
  }
  
  /**
   * Classifies an allItems index by the full-list counts. E.g. with counts 2, 3, 5, 1, index 3 is
   * groups and index 10 is blocked. Indexes past the contacts section count as blocked only when
   * blockedCount > 0. The counts go into searchCounts: recent, groups, contacts, blocked.
   */
  private void abstractOutSearchPosition(int[] searchCounts, int p) {
    //  Must adjust section markers after this call
    //  For searches
    if (recentCount > 0 && p < recentCount)         { searchCounts[0]++;}
    else if (groupsCount > 0
          && recentCount <= p 
          && p < recentCount + groupsCount)         { searchCounts[1]++;}
    else if (contactsCount > 0
          && recentCount + groupsCount <= p 
          && p < recentCount + groupsCount + contactsCount) 
                                                    { searchCounts[2]++;}
    else if (blockedCount > 0
          && recentCount + groupsCount + contactsCount <= p)     
                                                    { searchCounts[3]++;}
  }
  
}
