package com.dravano.ui.widget.allmessages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.animation.AnimationStrength;
import com.dravano.animation.DoneCallback;
import com.dravano.animation.SwipeTouchListener;
import com.dravano.animation.ViewAnimations;
import com.dravano.config.ConfigurationManager;
import com.dravano.config3.Analytics;
import com.dravano.config3.ScreenMetrics;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.R;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.data.Attachment;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;
import com.priberio.mirage.data.ThumbnailItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AllMessagesGridView extends BlockingRelativeLayout
        implements View.OnClickListener, View.OnTouchListener, AllMessagesItemListener {

    /**
     * Read once per instance, so a configuration change takes effect only for newly built grids.
     */
    private final boolean stackFromTop =
            ConfigurationManager.getInstance().getBoolean("UI.AllMessagesWidgetStackMessagesFromTop", false);

    private int maxRows = 3;
    private int rowHeight;
    private int itemSize;
    private int sidePadding;
    private int leftOffset;
    private int bottomY;
    private int columnGap;
    private LayoutInflater inflater;
    private HashMap<String, ConversationItemHolder> holdersByKey;
    private List<ConversationGroup> conversations;
    AllMessagesMoreButton moreButton;
    ConversationItemHolder lastTapped;
    private AllMessagesGarbageWidget garbageWidget;
    private int touchOffsetY;

    private int touchOffsetX;

    public AllMessagesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bounce-scaled items and the more button can grow past the grid's bounds; clipping would
        // cut them off.
        setClipChildren(false);
        rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.contacts_widget_row_with_username_height);
        itemSize = getContext().getResources().getDimensionPixelSize(R.dimen.all_messages_item_size);
        sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.all_messages_side_padding);
        leftOffset = (ScreenMetrics.height - (leftOffset * 2) - (itemSize * 4));
        bottomY = ScreenMetrics.height - getContext().getResources().getDimensionPixelSize(R.dimen.all_messages_bottom_padding);
        // The space left after both side paddings and four items is split into the three gaps
        // between four columns, e.g. (1080 - 2*40 - 4*200) / 3 = 66.
        columnGap = (ScreenMetrics.width - sidePadding * 2 - itemSize * 4) / 3;
        inflater = LayoutInflater.from(context);
        touchOffsetX = getContext().getResources().getDimensionPixelSize(R.dimen.all_messages_item_position_on_screen_x_offset);
        touchOffsetY = getContext().getResources().getDimensionPixelSize(R.dimen.all_messages_item_position_on_screen_x_offset);
        conversations = loadConversations();
        // Sized for the twelve grid slots: four columns by maxRows rows.
        holdersByKey = new HashMap<String, ConversationItemHolder>(maxRows * 4);
        // The more button is created before any item, because updateMoreButton dereferences it
        // without a null check.
        populateInitial();
        // Starts hidden; GridRevealRunnable makes it visible and bounces the items in.
        setVisibility(View.INVISIBLE);
    }

    private void ensureMoreButton() {
        if (moreButton == null) {
            moreButton = new AllMessagesMoreButton(getContext());
            Rect moreButtonRect = new Rect();
            // Row 2, column 3 is the last slot of the grid (index 11), which is reserved for the
            // more button.
            computeRect(2, 3, moreButtonRect);
            applyBounds(moreButton, moreButtonRect);
            addView(moreButton);
        }
    }

    /**
     * Twelve slots, one reserved for the more button, so at most eleven conversations get an item
     * (indices 0 to 10). From twelve conversations on, the rest are behind the more button.
     */
    final boolean hasRoomForMore() {
        return conversations.size() < (12);
    }

    public final void setGarbageWidget(AllMessagesGarbageWidget widget) {
        garbageWidget = widget;
    }

    public final void refresh(boolean contactListChanged) {
        if (contactListChanged) {
            conversations = loadConversations();
            // Groups match across reloads because ConversationGroup.equals compares only
            // recipients.
            HashMap<String, ConversationItemHolder> remapped = new HashMap<String, ConversationItemHolder>();
            for (ConversationItemHolder holder : holdersByKey.values()) {
                // Only indices 0 to 10 own an item, so holders pushed past slot 10 are dropped
                // from the view and the map.
                if ((!conversations.contains(holder.group)) || (conversations.indexOf(holder.group) > 10)) {
                    removeView(holder.root);
                } else {
                    remapped.put(keyForHolder(holder), holder);
                }
            }
            holdersByKey = remapped;
        }
        updateMoreButton(false);
        // Rebinds or creates items for the first eleven conversations and moves each to its slot
        // for the current count.
        for (int i = 0; (i < 11) && (i < conversations.size()); i++) {
            ConversationGroup group = conversations.get(i);
            ConversationItemHolder existing = holdersByKey.get(keyForRecipient(group.getRecipient()));
            int idx = conversations.indexOf(group);
            if (existing != null) {
                existing.group = group;
                existing.root.setVisibility(View.VISIBLE);
                bindItem(existing);
                placeItemAt(existing.root, idx);
            } else {
                View itemView = createItemView(idx);
                itemView.setVisibility(View.VISIBLE);
                placeItemAt(itemView, idx);
                addView(itemView);
            }
        }
    }

    public final void onNewMessage(Message2 message) {
        // Messages that arrive while the grid is hidden are not added here.
        if (isShown()) {
            // A group message is filed under its group; otherwise it is filed under its sender.
            ThumbnailItem thumb = ((message.getGroup() != null)
                    ? message.getGroup()
                    : message.getSender());
            ConversationGroup group = findConversation(thumb, conversations);
            if (group == null) {
                group = new ConversationGroup(thumb);
                conversations.add(group);
                // The check runs after the append, so the eleventh conversation still gets an
                // item, and the twelfth brings up the more button instead.
                if (hasRoomForMore()) {
                    int index = conversations.size() - 1;
                    View itemView = createItemView(index);
                    placeItemAt(itemView, index);
                    if (itemView.getParent() == null) {
                        addView(itemView);
                    }
                    ViewAnimations.bounceScale(itemView, AnimationStrength.Medium);
                    // When stacking from the bottom, a new item can change which row is the bottom
                    // row, so every item is moved to its recomputed slot.
                    if (!stackFromTop) {
                        AnimatorSet stackMove = new AnimatorSet();
                        for (int i = 0; (i < conversations.size()) && (i <= 12); i++) {
                            queueMove(stackMove, i, i, false);
                        }
                        stackMove.start();
                    }
                } else {
                    ensureMoreButton();
                    if (moreButton != null) {
                        if (moreButton.isShown()) {
                            moreButton.pulseDots();
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                            ViewAnimations.bounceScale(moreButton, AnimationStrength.Medium);
                        }
                    }
                }
                group.addMessage(message);
                if (isShown()) {
                    // The holder is null when the conversation went to the more button; bindItem
                    // ignores null.
                    bindItem(holdersByKey.get(keyForRecipient(group.getRecipient())));
                }
            } else {
                group.addMessage(message);
                if (isShown()) {
                    ConversationItemHolder holder = holdersByKey.get(keyForRecipient(group.getRecipient()));
                    if (holder != null) {
                        bindItem(holder);
                        TextView counter = holder.counter;
                        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0F, 1.3F, 1.0F);
                        ObjectAnimator messageReceivedAnimation = ObjectAnimator.ofPropertyValuesHolder(counter, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0F, 1.3F, 1.0F), scaleY);
                        messageReceivedAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        messageReceivedAnimation.setDuration(500L);
                        messageReceivedAnimation.start();
                    } else if (moreButton != null) {
                        moreButton.pulseDots();
                    }
                }
            }
        }
    }

    private void populateInitial() {
        ensureMoreButton();
        for (int i = 0; (i < 11) && (i < conversations.size()); i++) {
            View itemView = createItemView(i);
            itemView.setVisibility(View.VISIBLE);
            placeItemAt(itemView, i);
            addView(itemView);
        }
    }

    private void placeItemAt(View itemView, int idx) {
        // Only left and top are used; the size comes from the layout params.
        applyBounds(itemView, rectForIndex(idx));
    }

    private void applyBounds(View itemView, Rect rect) {
        // Items are placed through their X and Y properties; the layout params carry only the
        // size. This lets queueMove animate X and Y from the current position.
        RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemSize, rowHeight);
        itemView.setX(rect.left);
        itemView.setY(rect.top);
        itemView.setLayoutParams(itemParams);
    }

    private Rect rectForIndex(int idx) {
        Rect rect = new Rect();
        int currentColumn = idx % 4;
        int currentRow = idx / 4;
        // Number of the last occupied row. For example, 6 conversations give row 1, so slots 4 and
        // 5 sit one row above bottomY and slots 0 to 3 two rows above.
        int bottomRow = (conversationCount() - 1) / 4;
        if (stackFromTop) {
            computeRect(currentRow, currentColumn, rect);
        } else {
            rect.left = (sidePadding + (currentColumn * (itemSize + columnGap)));
            rect.top = (bottomY - ((bottomRow - currentRow + 1) * rowHeight));
            rect.right = (rect.left + itemSize);
        }
        return rect;
    }

    private void computeRect(int currentRow, int currentColumn, Rect rect) {
        rect.left = (sidePadding + (currentColumn * (itemSize + columnGap)));
        // Rows count down from a fixed top. With maxRows 3, row 0 is three row heights above
        // bottomY and row 2 is one row height above it.
        rect.top = (bottomY - ((maxRows - currentRow) * rowHeight));
        rect.right = (rect.left + itemSize);
    }

    public final Rect rectForContact(Media owner) {
        View view = null;
        if (owner != null) {
            ConversationItemHolder holder = holdersByKey.get(keyForRecipient(owner));
            // No rectangle is given for a conversation with no item or no pending messages.
            if ((holder == null) || (!holder.group.hasMessages())) {
                return null;
            }
            view = holder.avatar;
        }
        return ((view != null)
                ? getScreenCoordinates(view)
                : null);
    }

    private Rect getScreenCoordinates(View view) {
        Rect coordinates = new Rect();
        int[] viewCenterOnScreen = new int[2];
        // getLocationOnScreen reports the view's top-left corner in screen pixels. The offsets are
        // added first, so the rectangle keeps the view's size.
        view.getLocationOnScreen(viewCenterOnScreen);
        coordinates.left = viewCenterOnScreen[0] + touchOffsetX;
        coordinates.top = viewCenterOnScreen[1] + touchOffsetY;
        coordinates.right = coordinates.left + view.getWidth();
        coordinates.bottom = coordinates.top + view.getHeight();
        return coordinates;
    }

    /**
     * Builds one group per recipient from every stored message. The lookup is linear, so it costs
     * messages times groups.
     */
    private static List<ConversationGroup> loadConversations() {
        List<ConversationGroup> groups = new ArrayList<ConversationGroup>();
        for (Message2 message : ContactRepository.getInstance().getMessages()) {
            ThumbnailItem thumb = ((message.getGroup() == null)
                    ? message.getSender()
                    : message.getGroup());
            ConversationGroup group = findConversation(thumb, groups);
            if (group == null) {
                group = new ConversationGroup(thumb);
                groups.add(group);
            }
            group.addMessage(message);
        }
        Collections.sort(groups, new ConversationComparator());
        return groups;
    }

    private static ConversationGroup findConversation(Media media, List<ConversationGroup> groups) {
        for (ConversationGroup group : groups) {
            // Calls equals on each group's recipient, so recipients must be non-null; the first
            // match wins.
            if (group.getRecipient().equals(media)) {
                return group;
            }
        }
        return null;
    }

    private View createItemView(int idx) {
        // Inflated without a parent; applyBounds supplies the layout params later.
        View itemView = inflater.inflate(R.layout.all_messages_widget_item, null);
        ConversationItemHolder holder = new ConversationItemHolder();
        holder.counter = (TextView) itemView.findViewById(R.id.messages_counter);
        holder.nameText = (TextView) itemView.findViewById(R.id.user_full_name);
        holder.avatar = (ImageView) itemView.findViewById(R.id.round_contact_image);
        holder.root = itemView;
        holder.verifiedIcon = (ImageView) itemView.findViewById(R.id.verified_icon);
        // The holder travels with the view as its tag; onClick and removeItem read it back.
        itemView.setTag(holder);
        SwipeTouchListener handler = new GridItemTouchListener(this, this);
        handler.setClickListener(this);
        itemView.setOnTouchListener(handler);
        // Throws if idx is outside the conversation list.
        holder.group = conversations.get(idx);
        bindItem(holder);
        return itemView;
    }

    private void bindItem(ConversationItemHolder holder) {
        // Null is accepted because callers pass map lookups that can miss.
        if (holder != null) {
            holder.group.getRecipient().loadImageInto(holder.avatar);
            Media recipient = holder.group.getRecipient();
            if (!TeamMirageContact.isTeamUser(recipient.getPath())) {
                holder.nameText.setText(recipient.getTitle());
            } else {
                // Relies on isTeamUser holding only for TeamMirageContact instances.
                TeamMirageContact contact = (TeamMirageContact) recipient;
                Analytics.setNameWithTitle(holder.nameText, contact.getDisplayName(), contact.getTitle2());
            }
            holder.counter.setText(String.valueOf(holder.group.getMessageCount()));
            holder.verifiedIcon.setVisibility(recipient.isLocked() ? View.VISIBLE : View.GONE);
            // Binding also registers the holder, replacing any earlier holder with the same key.
            holdersByKey.put(keyForHolder(holder), holder);
        }
    }

    private static String keyForHolder(ConversationItemHolder holder) {
        return ((holder != null)
                ? keyForRecipient(holder.group.getRecipient())
                : null);
    }

    private static String keyForRecipient(Media recipient) {
        if (recipient == null) {
            return null;
        }
        // Prefixes keep a contact and a thread with the same id from sharing a key in one map;
        // other types use the bare id.
        if (recipient instanceof Message3) {
            return ("contact_" + recipient.getId());
        }
        if (recipient instanceof MessageThread) {
            return ("group_" + recipient.getId());
        }
        return String.valueOf(recipient.getId());
    }

    private int conversationCount() {
        return conversations.size();
    }

    public final boolean hasConversations() {
        return (!conversations.isEmpty());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touched item is raised so it draws above its neighbours while dragged or
                // scaled.
                bringChildToFront(v);
                requestLayout();
                invalidate();
                // fall through
            default:
                // The event is never consumed here.
                return false;
        }
    }

    public final void animateOutAll(final Refreshable refreshable) {
        // garbageWidget must be set through setGarbageWidget before this is called.
        garbageWidget.hide();
        List<View> views = orderedViews();
        // Reversed so the last item shrinks first and the first item last.
        Collections.reverse(views);
        ViewAnimations.bounceScaleStaggered(views, new DoneCallback() {
            @Override
            public final void onComplete() {
                setVisibility(View.INVISIBLE);
                if (refreshable != null) {
                    refreshable.refresh();
                }
            }
        }, AnimationStrength.Medium, true);
    }

    /**
     * Items come in conversation order, followed by the more button whenever it is in use.
     */
    final List<View> orderedViews() {
        List<View> views = new ArrayList<View>();
        for (ConversationGroup group : conversations) {
            ConversationItemHolder holder = holdersByKey.get(keyForRecipient(group.getRecipient()));
            if (holder != null) {
                views.add(holder.root);
            }
        }
        if (!hasRoomForMore()) {
            views.add(moreButton);
        }
        return views;
    }

    @Override
    public void onClick(View v) {
        final ConversationItemHolder tag = (ConversationItemHolder) v.getTag();
        Media recipient = tag.group.getRecipient();
        int idx = conversations.indexOf(findConversation(recipient, conversations));
        // Opening a conversation consumes its first pending message, so the counter drops by one.
        // An item with no messages is removed and the rest close up.
        if (tag.group.hasMessages()) {
            ((HomeScreen) getContext()).onContactChanged(recipient);
            Attachment message = tag.group.getMessages().get(0);
            tag.group.removeMessage(message);
        } else {
            // The index is taken before removal so the collapse starts at the vacated slot.
            removeConversation(tag, true);
            animateFrom(idx, new Refreshable() {
                @Override
                public final void refresh() {
                    removeView(tag.root);
                    finishIfEmpty();
                }
            }, true);
        }
        // Remembered so dismissLast can remove the item once it has no messages left.
        lastTapped = tag;
    }

    private void removeConversation(ConversationItemHolder tag, boolean moreButtonAnimated) {
        if (tag != null) {
            // Whether there was room before this removal.
            boolean stackFull = hasRoomForMore();
            conversations.remove(tag.group);
            holdersByKey.remove(keyForHolder(tag));
            updateMoreButton(moreButtonAnimated);
            // This holds only when at least eleven conversations remain, so index 10 exists. For
            // example, going from 12 to 11 gives the eleventh conversation, until now behind the
            // more button, an item in slot 10.
            if (moreButtonAnimated && ((!hasRoomForMore()) || ((hasRoomForMore()) && (!stackFull)))) {
                new AnimatorSet();
                ConversationItemHolder item = holdersByKey.get(
                        keyForRecipient(conversations.get(10).getRecipient()));
                View slideIn;
                if (item == null) {
                    slideIn = createItemView(10);
                    addView(slideIn);
                } else {
                    slideIn = item.root;
                }
                slideIn.setVisibility(View.VISIBLE);
                placeItemAt(slideIn, 10);
                ViewAnimations.bounceScale(slideIn, AnimationStrength.Medium);
            }
        }
    }

    private boolean updateMoreButton(boolean moreButtonAnimated) {
        // moreButtonVisible: shown but no longer needed. shouldAllowMore: hidden but now needed.
        boolean moreButtonVisible = ((moreButton.getVisibility() == View.VISIBLE) && (hasRoomForMore()));
        boolean shouldAllowMore = ((moreButton.getVisibility() != View.VISIBLE) && (!hasRoomForMore()));
        // Animates only when the visibility actually changes; the final visibility is set once the
        // animation completes.
        if (moreButtonAnimated && (shouldAllowMore || moreButtonVisible)) {
            ViewAnimations.bounceScaleWithCallback(moreButton, new DoneCallback() {
                @Override
                public final void onComplete() {
                    moreButton.setVisibility(hasRoomForMore()
                            ? View.GONE
                            : View.VISIBLE);
                }
            }, AnimationStrength.Medium, hasRoomForMore());
        } else {
            moreButton.setVisibility(hasRoomForMore()
                    ? View.GONE
                    : View.VISIBLE);
        }
        // True when the button was showing and is now being hidden.
        return moreButtonVisible;
    }

    private void animateFrom(int idx, final Refreshable done, boolean settingProgressive) {
        AnimatorSet stackMove = new AnimatorSet();
        // True when the conversation count fills the bottom row exactly, e.g. 8.
        boolean isRightEdge = (conversationCount() % 4 == 0);
        // a full bottom row shifts every item, so restart from the first one
        boolean fromStart = ((isRightEdge) && (!stackFromTop));
        int i = ((fromStart) ? 0 : idx);
        // Every item from the start index up to slot 12 is moved to its slot for the current
        // count.
        while (((i < conversations.size()) && (i <= 12))) {
            queueMove(stackMove, i, i, settingProgressive);
            i++;
        }
        stackMove.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                if (done != null) {
                    done.refresh();
                }
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }
        });
        // All moves run together over 200 ms; done runs when the set ends.
        stackMove.setDuration(200L);
        stackMove.start();
    }

    private void queueMove(AnimatorSet stackMove, int from, int to, boolean settingProgressive) {
        // Slot 11 belongs to the more button, so no item is moved from there.
        if ((from >= 0) && (from < conversations.size()) && (from != 11)) {
            ConversationItemHolder item = holdersByKey.get(keyForRecipient(conversations.get(from).getRecipient()));
            if (item != null) {
                View view = item.root;
                if (from == -1) {
                    if (settingProgressive) {
                        stackMove.play(ViewAnimations.createPulseAnimator(view));
                    }
                } else {
                    // Target slots are computed for the current count, so moves reflect the layout
                    // after a removal.
                    Rect targetRect = rectForIndex(to);
                    stackMove.play(ObjectAnimator.ofFloat(view, "Y", new float[]{view.getY(), targetRect.top}));
                    stackMove.play(ObjectAnimator.ofFloat(view, "X", new float[]{view.getX(), targetRect.left}));
                }
            }
        }
    }

    public final void dismissLast() {
        // Nothing to dismiss if no item was tapped or the tapped one still has messages; the grid
        // only closes when it is empty.
        if ((lastTapped == null) || (lastTapped.group.hasMessages())) {
            finishIfEmpty();
            return;
        }
        final ConversationItemHolder tag = lastTapped;
        int idx = conversations.indexOf(findConversation(tag.group.getRecipient(), conversations));
        removeConversation(tag, true);
        animateFrom(idx, new Refreshable() {
            @Override
            public final void refresh() {
                removeView(tag.root);
                finishIfEmpty();
            }
        }, true);
    }

    final void finishIfEmpty() {
        if (conversations.isEmpty()) {
            // Requires the grid to be hosted by an Activity.
            goBack();
        }
    }

    final void goBack() {
        ((Activity) getContext()).onBackPressed();
    }

    public final void setConversationVisibility(Media recipient, int visibility) {
        if (recipient != null) {
            ConversationItemHolder holder = holdersByKey.get(keyForRecipient(recipient));
            if (holder == null) {
                return;
            }
            holder.root.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // On return to the grid, pending messages are reloaded from the recipient's
                // attachments before rebinding.
                holder.group.setMessages((List) holder.group.getRecipient().getAttachments());
                bindItem(holder);
                if ((holder == null) || (visibility != View.VISIBLE)) {
                    return;
                }
                holder.setHighlighted(true);
                // After a short highlight, dismissLast removes the item if it was emptied.
                postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        dismissLast();
                    }
                }, 200L);
                return;
            }
            // A conversation hidden with nothing left is removed without animation. lastTapped is
            // cleared so dismissLast does not act on it again.
            if (!holder.group.hasMessages()) {
                removeView(holder.root);
                removeConversation(holder, false);
                lastTapped = null;
                refresh(false);
                if (conversations.isEmpty()) {
                    ((HomeScreen) getContext()).hideAllMessages(true);
                }
            }
            return;
        } else {
            dismissLast();
        }
    }

    @Override
    public final AllMessagesGarbageWidget getGarbageWidget() {
        return garbageWidget;
    }

    @Override
    public final void removeItem(View touchView) {
        final ConversationItemHolder tag = (ConversationItemHolder) touchView.getTag();
        if (tag != null) {
            int idx = conversations.indexOf(findConversation(tag.group.getRecipient(), conversations));
            // Captured before removal, which empties the list when this was the only conversation.
            final boolean wasLast = conversations.size() <= 1;
            removeConversation(tag, true);
            // Messages are deleted from the repository only after the collapse animation ends.
            animateFrom(idx, new Refreshable() {
                @Override
                public final void refresh() {
                    removeView(tag.root);
                    for (Attachment message : tag.group.getMessages()) {
                        ContactRepository.getInstance().deleteMessage((Message2) message);
                    }
                    if (wasLast) {
                        goBack();
                    }
                }
            }, false);
        }

    }

    public final void resetScales() {
        // The more button is not reset. Items stay invisible until something scales them back up.
        for (ConversationItemHolder holder : holdersByKey.values()) {
            holder.root.setScaleX(0.0F);
            holder.root.setScaleY(0.0F);
        }
    }
}
