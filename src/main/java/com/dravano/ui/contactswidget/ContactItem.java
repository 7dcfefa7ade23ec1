/*
 * A scroll view that lays out one counter cell and the recent contacts in a four-column grid, and
 * switches among normal, edit (drag to reorder, tap to remove) and bulk (multi-select) modes. The
 * ordered list contacts drives the slot numbers: slot 0 is the counter, slot i shows contacts[i -
 * 1], and each contact's cell is found through viewsByKey by keyFor. Incoming lists go through
 * applyPendingUpdates, which queues them in pendingUpdates while busy or interactionLocked is set
 * and drains them one at a time as each slide animation ends. applyListeners swaps the touch,
 * click and long-click listeners per mode, and the helper classes in the package read and change
 * the package-private fields directly. Scroll changes become list-style scroll states and a
 * pull-back signal for the edit layout.
 */
package com.dravano.ui.contactswidget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravano.animation.AnimationStrength;
import com.dravano.animation.DoneCallback;
import com.dravano.animation.SpringTouchListener;
import com.dravano.animation.ViewAnimations;
import com.dravano.camera.CameraUtil;
import com.dravano.config.ConfigurationManager;
import com.dravano.config3.Analytics;
import com.dravano.config3.ScreenMetrics;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.widget.allmessages.BlockingRelativeLayout;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MessageThread;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactItem extends ScrollView
   implements View.OnClickListener, android.view.View.OnLongClickListener, com.dravano.ui.contactsListScreen.ContactsListListener, DragListener {

    /**
     * Visibility last given to setCounterVisibility, applied again whenever slot 0 is built,
     * because the same counter view is reused.
     */
    private int counterVisibility;
    // the container for the counter
    private ViewGroup counterContainer;
    private boolean counterAnimationPending;
    // list to store incoming pending updates that couldn't be applied immediately
    LinkedList<List<Media>> pendingUpdates;
    // lock for synchronizing contact reloads
    private Object updateLock;
    /**
     * Contacts in display order; index i sits in grid slot i + 1 because slot 0 holds the counter.
     * Cells move by reordering this list and then calling relayoutContacts or animateToPositions.
     */
    final List<Media> contacts;
    /**
     * Receives presses and long presses of cells in normal mode, plus the counter press and
     * release sent by canLeaveSelectMode and canLeaveEditMode.
     */
    private ViewPressCallback clickListener;
    /**
     * Touch listener from the creator, set on cells in normal mode and fed the counter's touches
     * in bulk mode by ContactTouchListener.
     */
    View.OnTouchListener touchListener;
    /**
     * Spring handler for the counter's touches; its click and long click go to the counter view
     * itself.
     */
    SpringTouchListener touchHandler;
    /**
     * While true, list updates are queued and applyEditFlags only records its request until
     * setInteractionLocked(false).
     */
    private boolean interactionLocked;
    /**
     * An applyEditFlags call held back while locked: bit 0x1 means one is waiting, bit 0x10
     * carries its flag.
     */
    private int editFlags;
    // the current mode of the widget
    int mode;
    /**
     * Gets scroll state changes from setScrollState, with null as the view argument.
     */
    private android.widget.AbsListView.OnScrollListener scrollListener;
    // while true, presses on contacts are ignored and list updates are queued
    boolean busy;
    // selected contacts while in select mode
    private Set<Media> selectedContacts;
    // container for the contact views
    BlockingRelativeLayout contactsContainer;
    // contact view holders by contact key
    Map<String, ContactViewHolder> viewsByKey;
    // the view where the counter number is viewed
    private CounterMessagesView counterView;
    // scrolls the widget while a contact is dragged near its edges
    private DragScrollHandler autoScrollHandler;
    // position where contact is dropped
    private int dragTargetIndex;
    // routes touch events of the counter depending on the mode
    private View.OnTouchListener counterTouchListener;
    // touch handler for contact views in bulk mode
    private SpringTouchListener reorderTouchHandler;
    /**
     * Built on first entry to bulk mode and reused for every cell after that.
     */
    private android.view.View.OnLongClickListener editLongClickListener;
    private TextView selectionCountView;
    /**
     * Faded in while bulk mode has nothing selected and faded out otherwise, by updateEditOverlay.
     */
    private TextView selectionSourceView;
    /**
     * Set by setScrollLocked, by a reorder during an edit-mode drag and by a removal in edit mode;
     * cleared on entering edit mode.
     */
    boolean scrollLocked;
    private android.view.View.OnClickListener editClickListener;
    /**
     * Created lazily by getEditLayout and inserted above the contacts; while it is null,
     * onScrollChanged never reports a pull back.
     */
    private ContactsWidgetEditLayout editLayout;
    // listener for the layout that includes the edit section
    private EditActionListener editLayoutListener;
    private int extraSpace;
    private ContactsWidgetDragTouchListener dragTouchListener;
    /**
     * Half of the side padding resource; it is the offset of column 0 and is taken off the screen
     * width twice before the columns are sized.
     */
    private int sidePadding;
    // the row height
    private int rowHeight;
    // margins specified in resource file
    private int contactsTopMargin;
    private float interceptSlop;
    private LayoutInflater inflater;
    // the layout that wraps all contents of the scroll view
    LinearLayout contentLayout;
    /**
     * Fixed height of the widget: screen height minus screen width, e.g. 1920 - 1080 = 840 px.
     */
    private int widgetHeight;
    /**
     * A quarter of the screen width that is left after both side paddings.
     */
    private int columnWidth;
    // distance from the top and bottom edges that starts scrolling while dragging
    private int dragGraceY;
    /**
     * The wobble set while a drag is under way, or the set that turns the cells back to 0 degrees
     * after cancelReorderAnimation.
     */
    private AnimatorSet reorderAnimator;
    // msg to show when user tries to select more recipients than allowed
    String maxPartiesError;
    // text showing the number of selected parties for bulk send
    private String selectedPartiesText;
    /**
     * Cap on bulk selection from configuration, 10 by default; 0 removes the cap and hides the
     * count text.
     */
    int maxBulkParties;
    /**
     * Toast texts that EditButtonClickListener shows when a cell may not be selected in bulk mode.
     */
    String cantSelectGroupError;
    String cantSelectVerifiedError;
    String cantSelectMirageError;
    String cantSelectTipsError;
    String cantSelectServiceError;
    /**
     * True while the drag wobble runs, so onDragMove starts the wobble only once per drag.
     */
    private boolean reorderAnimating;
    /**
     * Scratch space for the two bytes of a name character in bindContact.
     */
    private byte[] codeUnitBuffer;

    /**
     * Private: create is the way in. Reads sizes and strings, builds the content and counter
     * views, then loads the recent contacts and adds one view per slot.
     */
    private ContactItem(Context context, ViewPressCallback callback, android.view.View.OnTouchListener listener, ContactsWidgetDataListener dataListener, TextView selectionCountView, TextView selectionSourceView) {
        super(context);
        // 0 is View.VISIBLE.
        counterVisibility = 0;
        contacts = new ArrayList();
        mode = ContactsWidgetMode.NORMAL;
        
        clickListener = callback;
        touchListener = listener;
        touchHandler = new SpringTouchListener();
        this.selectionCountView = selectionCountView;
        this.selectionSourceView = selectionSourceView;
        autoScrollHandler = new DragScrollHandler(this);
        contactsTopMargin = getContext().getResources().getDimensionPixelSize(com.priberio.mirage.R.dimen.contacts_widget_image_top_margin);
        sidePadding = getContext().getResources().getDimensionPixelSize(com.priberio.mirage.R.dimen.all_messages_side_padding) / 2;
        rowHeight = getContext().getResources().getDimensionPixelSize(com.priberio.mirage.R.dimen.contacts_widget_row_with_username_height);
        // E.g. width 1080 and sidePadding 20 give (1080 - 40) / 4 = 260 px per column; integer
        // division can leave a few pixels unused.
        columnWidth = (ScreenMetrics.width - sidePadding * 2) / 4;
        extraSpace = (ScreenMetrics.width - extraSpace * 2) - columnWidth * 4;
        interceptSlop = getContext().getResources().getDimensionPixelSize(com.priberio.mirage.R.dimen.contacts_widget_scroll_view_interception_touch_slop);
        inflater = LayoutInflater.from(context);
        dragGraceY = getContext().getResources().getDimensionPixelSize(com.priberio.mirage.R.dimen.contacts_widget_scrolling_when_dragging_grace_y);
        maxPartiesError = getContext().getString(com.priberio.mirage.R.string.contacts_widget_max_number_of_bulk_selected_parties_passed_error);
        selectedPartiesText = getContext().getString(com.priberio.mirage.R.string.contacts_widget_selected_bulk_participants_text);
        // The cap goes into the selection text once, here; {number_of_selected} is filled in later
        // by updateSelectionCount.
        maxBulkParties = ConfigurationManager.getInstance().getInt("ContactsWidget.MaxNumberOfBulkSelectedParties", 10);
        selectedPartiesText = selectedPartiesText.replace("{max_parties}", String.valueOf(maxBulkParties));
        cantSelectGroupError = context.getResources().getString(com.priberio.mirage.R.string.contacts_widget_bulk_mode_cant_select_group_error);
        cantSelectVerifiedError = context.getResources().getString(com.priberio.mirage.R.string.contacts_widget_bulk_mode_cant_select_verified_error);
        cantSelectMirageError = context.getResources().getString(com.priberio.mirage.R.string.contacts_widget_bulk_mode_cant_select_mirage_error);
        cantSelectTipsError = context.getResources().getString(com.priberio.mirage.R.string.contacts_widget_bulk_mode_cant_select_tips_error);
        cantSelectServiceError = context.getResources().getString(com.priberio.mirage.R.string.contacts_widget_bulk_mode_cant_select_service_error);
        // Inflated without a parent, then added as the only child the scroll view wraps.
        contentLayout = (LinearLayout)inflater.inflate(com.priberio.mirage.R.layout.contacts_widget_scroll_view_layout, null);
        addView(contentLayout);
        contactsContainer = (BlockingRelativeLayout)contentLayout.findViewById(com.priberio.mirage.R.id.contacts_scroll_view_contacts_container);
        setVerticalScrollBarEnabled(false);
        setClipChildren(false);
        // -1 is MATCH_PARENT, and rule 12 (ALIGN_PARENT_BOTTOM) pins the widget to the bottom of
        // its RelativeLayout parent.
        widgetHeight = ScreenMetrics.height - ScreenMetrics.width;
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, widgetHeight);
        layoutparams.addRule(12);
        setLayoutParams(layoutparams);
        // The counter cell is built once and reused as slot 0 by every later build.
        counterContainer = (ViewGroup)inflater.inflate(com.priberio.mirage.R.layout.contacts_widget_counter, null);
        counterView = (CounterMessagesView)counterContainer.findViewById(com.priberio.mirage.R.id.counter);
        counterView.setDataListener(dataListener);
        counterView.setTouchHandler(touchHandler);
        // The counter handles its own click and long click through the spring handler.
        touchHandler.setClickListener(counterView);
        touchHandler.setLongClickListener(counterView);
        counterContainer.setLayoutParams(new android.widget.AbsListView.LayoutParams(-2, rowHeight));
        pendingUpdates = new LinkedList();
        updateLock = new Object();
        // These must exist before addContactViews, which fills viewsByKey through bindHolder.
        viewsByKey = new HashMap();
        contacts.clear();
        contacts.addAll(ContactRepository.getInstance().getRecentItems());
        // getHeight() is still 0 at this point, so the container is sized by row count only;
        // onSizeChanged sizes it again once the widget has a height.
        layoutHeight();
        addContactViews();
    }

    /**
     * The constructor is private, so every widget is built through this method.
     */
    public static ContactItem create(Context context, ViewPressCallback callback, android.view.View.OnTouchListener listener, ContactsWidgetDataListener dataListener, TextView selectionCountView, TextView selectionSourceView)
    {
        return new ContactItem(context, callback, listener, dataListener, selectionCountView, selectionSourceView);
    }

    /**
     * Rows for the counter plus all contacts: size / 4 + 1 equals ceil((size + 1) / 4), e.g. 3
     * contacts share one row with the counter, 4 need two. The rows fill at least the widget's
     * height, so an open edit layout can always be pushed up out of sight.
     */
    final void layoutHeight() {
        int height = Math.max(getHeight(), rowHeight * (1 + contacts.size() / 4));
        contactsContainer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, height));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the container's new height is set after the current size change has finished
        // rather than from inside it.
        post(new Runnable() {
            @Override
            public void run() {
                layoutHeight();
            }
        });
    }

    @Override
    public final void onClick(View view) {
        // Presses are ignored while busy, that is during a removal or a pending-update slide.
        if (!busy)
            switch (view.getId()) {
                // Remove button of a cell; only edit mode gives it a listener. The cell bounces
                // and ContactRemovalCallback removes it when the bounce ends, while the later
                // cells slide back one slot.
                case com.priberio.mirage.R.id.round_contact_edit_btn:
                    ContactViewHolder holder = (ContactViewHolder) view.getTag();
                    if (busy)
                        return;
                    // Blocks further presses and queues list updates until the removal callback
                    // clears it.
                    busy = true;
                    DoneCallback callback = new ContactRemovalCallback(this, holder);
                    ViewAnimations.bounceScaleWithCallback(holder.container, callback, AnimationStrength.Medium, true);
                    int contactIndex = contacts.indexOf(holder.contact);
                    AnimatorSet animatorset = new AnimatorSet();
                    // Starts at the slot right after the removed one, e.g. removing contacts[1]
                    // (slot 2) of 5 slides slots 3, 4 and 5 into 2, 3 and 4; the last slot moved
                    // is contacts.size().
                    int i = contactIndex + 1 + 1;
                    do {
                        if (i >= 1 + contacts.size())
                            break;
                        addSlideAnimation(animatorset, i, i - 1);
                        i++;
                    } while (true);
                    // The slide starts 250 ms later, during the bounce; contacts still holds the
                    // removed item until the callback runs.
                    animatorset.setStartDelay(250L);
                    animatorset.start();
                    break;

                // Every other view, i.e. the cells in normal mode, is reported to clickListener.
                default:
                    if (clickListener != null) {
                        clickListener.onViewPressed(view);   
                    }
            }
    }

    public final void setEditMode(boolean flag) {
        if (flag) {
            counterView.activate(true);
        } else {
            counterView.deactivate();
            setCounterEditMode(true);
        }
    }

    /**
     * Returns the contact's picture view, or null when the contact is not in contacts or has no
     * cell.
     */
    public final View contactView(Media mediaMessage) {
        if (contacts.indexOf(mediaMessage) == -1)
            return null;
        ContactViewHolder contactViewHolder = (ContactViewHolder) viewsByKey.get(keyFor(mediaMessage));
        if (contactViewHolder != null)
            return contactViewHolder.userpic;
        else
            return null;
    }

    /**
     * j is a View visibility value such as View.VISIBLE or View.GONE.
     */
    public final void setContactVisibility(Media mediaMessage, int j) {
        View view = contactView(mediaMessage);
        if (view != null)
            view.setVisibility(j);
    }
    
    public final void setInteractionLocked(boolean flag) {
        // True only when this call unlocks and an applyEditFlags request was recorded while the
        // widget was locked.
        boolean flag1 = interactionLocked && !flag && (0x1 & editFlags) != 0;
        interactionLocked = flag;
        // The recorded reload wins: in that case this call does not drain the pending-update
        // queue.
        if (flag1)
            applyEditFlags((0x10 & editFlags) != 0);
        else
            if (!interactionLocked && !pendingUpdates.isEmpty())
                applyPendingUpdates((List<Media>) pendingUpdates.pollFirst());
    }

    /**
     * While locked it only records the request in editFlags, e.g. flag true gives 0x11, for
     * setInteractionLocked to replay; unlocked it clears the record and reloads from the
     * repository, whatever flag is.
     */
    public final void applyEditFlags(boolean flag) {
        int i = 0;
        if (interactionLocked) {
            i = 0x1;
            if (flag)
                i |= 0x10;
            editFlags = i;
        } else {
            editFlags = 0;
            reloadContacts(true);
        }
    }

    public final Point getCounterPosition() {
        return Analytics.locate(counterView);
    }

    public final CounterMessagesView getCounterView() {
        return counterView;
    }

    public final void setCounterVisibility(int i) {
        counterView.setVisibility(i);
        counterVisibility = i;
    }

    /**
     * The counter's pending mark, read and cleared when slot 0 is next built. The counter's
     * visibility stays as it is: only the inbox hides it, while open.
     */
    public final void showCounterBadge(boolean show) {
        counterAnimationPending = show;
    }

    /**
     * Counts as the top while the scroll offset is within the top margin of the contact images,
     * not only at exactly 0.
     */
    public final boolean isAtTop() {
        return getScrollY() <= contactsTopMargin;
    }

    public final void setScrollListener(android.widget.AbsListView.OnScrollListener onscrolllistener) {
        scrollListener = onscrolllistener;
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int i) {
        // Setting the current mode again does nothing, not even a counter refresh.
        if (mode != i) {
            // Edit to normal hides the remove buttons and records an EDIT tracking event with no
            // properties.
            if (mode == ContactsWidgetMode.EDIT && i == ContactsWidgetMode.NORMAL) {
                animateEditButtons(false);
                HashMap<String, String> eventProps = new HashMap<String, String>();
                EventTracker.getInstance().trackEvent(TrackingEvent.EDIT, eventProps);
            } else if (mode == ContactsWidgetMode.NORMAL && i == ContactsWidgetMode.EDIT) {
                animateEditButtons(true);
                scrollLocked = false;
            } else if (mode == ContactsWidgetMode.BULK) {
                for (Object object : viewsByKey.values()) {
                    ContactViewHolder holder = (ContactViewHolder) object;
                    holder.actionIcon.setVisibility(View.GONE);
                }
                selectedSet().clear();
            }

            CounterMessagesView counterView = this.counterView;
            // Built once and reused; it routes the counter's touches by mode.
            if (counterTouchListener == null)
                counterTouchListener = new ContactTouchListener(this);
            counterView.setOnTouchListener(counterTouchListener);
            // mode must change before applyListeners, which reads it to pick each cell's
            // listeners.
            mode = i;
            for (Object object1 : viewsByKey.values()) {
                ContactViewHolder holder = (ContactViewHolder) object1;
                applyListeners(holder.container);
            }

            // Edit mode keeps busy and the wobble as they are; every other mode clears busy and
            // turns the cells back upright.
            if (i != ContactsWidgetMode.EDIT) {
                busy = false;
                cancelReorderAnimation();
            }
            // The counter, count text and overlay are brought in line with the new mode.
            refreshCounter();
            updateSelectionCount();
            updateEditOverlay();
        }
    }

    /**
     * In normal mode only the active flag is cleared; the counter state is left as it was.
     */
    final void refreshCounter() {
        counterView.setModeActive(mode != ContactsWidgetMode.NORMAL);
        if (mode == ContactsWidgetMode.BULK)
            counterView.setState(hasSelection() ? CounterState.SELECTED : CounterState.EMPTY);
        else
            if (mode == ContactsWidgetMode.EDIT)
                counterView.setState(CounterState.EDIT);
    }

    /**
     * Sets or clears each cell's remove-button listener and makes the buttons visible so the
     * staggered bounce can run; the last argument is !flag. Contacts without a cell are skipped.
     */
    private void animateEditButtons(boolean flag) {
        ArrayList<View> a = new ArrayList<View>();
        for (Object object : contacts) {
            Media media = (Media) object;
            ContactViewHolder contactviewholder = findViewHolder(media);
            if (contactviewholder != null) {
                contactviewholder.selectionIcon.setOnClickListener(flag ? this : null);
                a.add(contactviewholder.selectionIcon);
                contactviewholder.selectionIcon.setVisibility(View.VISIBLE);
            }
        }

        ViewAnimations.bounceScaleStaggered(a, null, AnimationStrength.Medium, !flag);
    }

    public final void addContact(Media media, boolean savedwithrefresh) {
        // The media is marked saved-with-refresh whatever savedwithrefresh is; the argument only
        // decides whether a known cell's picture is hidden.
        media.setSavedWithRefresh(true);
        ContactViewHolder contactviewholder = viewsByKey.get(keyFor(media));
        // New contact: it goes first, and a cell is built for slot 1, which binds contacts[0], the
        // new contact.
        if (contactviewholder == null) {
            contacts.add(0, media);
            View view = createContactView(1);
            view.setVisibility(View.VISIBLE);
            contactsContainer.addView(view);
        } else {
            // Known contact: it moves to the front and is rebound; relayoutContacts below moves
            // its cell.
            contacts.remove(media);
            contacts.add(0, media);
            bindContact(contactviewholder);
            if (!savedwithrefresh)
                contactviewholder.userpic.setVisibility(View.INVISIBLE);
        }
        // The container is resized and every cell jumps to its slot without animation.
        layoutHeight();
        relayoutContacts();
    }

    /**
     * Each contact must have a cell in viewsByKey; each cell is placed directly at slot index + 1.
     */
    private void relayoutContacts() {
        for (int i = 0; i < contacts.size(); i++)
            placeView(((ContactViewHolder)findViewHolder(contacts.get(i))).container, i + 1);

    }

    public final void reloadContacts(boolean flag) {
        // updateLock serialises reloads only; other list changes in this class do not take it.
        synchronized (updateLock) {
            // With flag true the list is fetched again; holders of contacts that are gone are
            // dropped and their views removed, and the others are kept under their keys.
            if (flag) {
                contacts.clear();
                contacts.addAll(ContactRepository.getInstance().getRecentItems());
                Map<String, ContactViewHolder> holders = new HashMap<String, ContactViewHolder>();
                for (ContactViewHolder contactviewholder1 : viewsByKey.values()) {
                    if (contacts.contains(contactviewholder1.contact))
                        holders.put(keyForView(contactviewholder1), contactviewholder1);
                    else
                        contactsContainer.removeView(contactviewholder1.container);
                }
                // The kept holders are collected into a new map instead of being removed from
                // viewsByKey while its values are iterated.
                viewsByKey = holders;
            }
            layoutHeight();
            // Each contact is rebound and placed at slot index + 1, reusing its cell or building a
            // new one; with flag false this only rebinds and re-places the current list.
            for (int i = 0; i < contacts.size(); i++) {
                Media media = (Media)contacts.get(i);
                ContactViewHolder contactviewholder = (ContactViewHolder)viewsByKey.get(keyFor(media));
                int j = 1 + contacts.indexOf(media);
                if (contactviewholder != null) {
                    contactviewholder.contact = media;
                    contactviewholder.container.setVisibility(View.VISIBLE);
                    bindHolder(contactviewholder);
                    placeView(contactviewholder.container, j);
                } else {
                    View view = createContactView(j);
                    view.setVisibility(View.VISIBLE);
                    placeView(view, j);
                    contactsContainer.addView(view);
                }
            }

        }
    }

    /**
     * Slot 0 adds the counter container; slots 1 to contacts.size() get new cells.
     */
    private void addContactViews() {
        for (int i = 0; i < contactCount(); i++) {
            View view = createContactView(i);
            view.setVisibility(View.VISIBLE);
            placeView(view, i);
            contactsContainer.addView(view);
        }

    }

    /**
     * Cells are positioned by X and Y rather than by layout rules, so the slide animations can
     * move them by animating those same properties.
     */
    private void placeView(View view, int i) {
        Rect rect = rectForPosition(i);
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(columnWidth, rowHeight);
        view.setX(rect.left);
        view.setY(rect.top);
        view.setLayoutParams(layoutparams);
    }

    /**
     * Four columns per row: e.g. slot 5 with columnWidth 260, sidePadding 20 and rowHeight 240 is
     * column 1 of row 1, so left 280, top 240 and right 540.
     */
    private Rect rectForPosition(int i) {
        Rect rect = new Rect();
        int j = i % 4;
        int k = i / 4;
        rect.left = j * columnWidth + sidePadding;
        rect.top = k * rowHeight;
        rect.right = rect.left + columnWidth;
        return rect;
    }

    /**
     * Besides binding, it registers the holder under its contact's key and shows the overlay icon
     * only for locked contacts; a null holder is ignored.
     */
    private void bindHolder(ContactViewHolder contactViewHolder) {
        if (contactViewHolder != null) {
            bindContact(contactViewHolder);
            viewsByKey.put(keyForView(contactViewHolder), contactViewHolder);
            contactViewHolder.overlayIcon.setVisibility(contactViewHolder.contact.isLocked() ? View.VISIBLE : View.GONE);
        }
    }

    private static String keyForView(ContactViewHolder contactViewHolder) {
        return contactViewHolder != null ? keyFor(contactViewHolder.contact) : null;
    }

    /**
     * The type prefixes keep a contact and a thread with the same id apart, e.g. id 7 gives
     * contact_7 or group_7; other media use the bare id, and null media give a null key.
     */
    static String keyFor(Media media) {
        return media == null ? null :
                (media instanceof Contact2 ? "contact_" + media.getId() :
                        (media instanceof MessageThread ? "group_" + media.getId() : String.valueOf(media.getId())));
    }

    private View createContactView(int i) {
        View view;
        // Slot 0 returns the one shared counter container, not a new view; its pending mark is
        // applied and then cleared, and its remembered visibility is restored.
        if (i == 0) {
            counterView.setEditMode(counterAnimationPending);
            counterAnimationPending = false;
            counterView.setVisibility(counterVisibility);
            view = counterContainer;
        } else {
            // Any other slot inflates a new cell and binds contacts[i - 1] to it.
            view = inflater.inflate(com.priberio.mirage.R.layout.round_contact_view, null);
            ContactViewHolder contactViewHolder = new ContactViewHolder();
            contactViewHolder.container = (RelativeLayout)view;
            contactViewHolder.userpic = (ImageView)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.round_contact_image);
            contactViewHolder.nameText = (TextView)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.user_full_name);
            contactViewHolder.progressWheel = (com.dravano.ui.contactswidget.progresswheel.ProgressWheelContactsWidget)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.pw_spinner);
            contactViewHolder.selectionIcon = (ImageView)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.round_contact_edit_btn);
            contactViewHolder.overlayIcon = (ImageView)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.verified_icon);
            contactViewHolder.actionIcon = (ImageView)contactViewHolder.container.findViewById(com.priberio.mirage.R.id.round_contact_select_overlay);
            // Both the cell and its remove button carry the holder, which the click listeners and
            // the drag code read back with getTag.
            view.setTag(contactViewHolder);
            contactViewHolder.selectionIcon.setTag(contactViewHolder);
            // The remove button only listens in edit mode.
            contactViewHolder.selectionIcon.setOnClickListener(mode == ContactsWidgetMode.EDIT ? this : null);
            contactViewHolder.container.setLayoutParams(new android.widget.AbsListView.LayoutParams(-2, rowHeight));
            contactViewHolder.container.setClipChildren(false);
            contactViewHolder.container.setVisibility(View.VISIBLE);
            contactViewHolder.contact = contactAt(i);
            bindHolder(contactViewHolder);
        }
        return view;
    }

    private void applyListeners(View view) {
        // Normal mode: taps and long presses come to this widget, and touches go to the creator's
        // listener.
        if (mode == ContactsWidgetMode.NORMAL) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(touchListener);
        } else if (mode == ContactsWidgetMode.EDIT) {
            view.setOnTouchListener(getTouchHelper());
            view.setOnLongClickListener(null);
            view.setOnClickListener(null);
        } else if (mode == ContactsWidgetMode.BULK) {
            if (reorderTouchHandler == null)
                reorderTouchHandler = new SpringTouchListener();
            reorderTouchHandler.setClickListener(getEditClickListener());
            SpringTouchListener springtouchlistener = reorderTouchHandler;
            if (editLongClickListener == null)
                editLongClickListener = new EditLongClickRelay(this, getEditClickListener());
            springtouchlistener.setLongClickListener(editLongClickListener);
            view.setOnTouchListener(reorderTouchHandler);
            view.setOnLongClickListener(null);
        }
    }

    private void bindContact(ContactViewHolder contactViewHolder) {
        com.dravano.ui.contactswidget.progresswheel.ProgressWheelContactsWidget progressWheel = contactViewHolder.progressWheel;
        ImageView userPic = contactViewHolder.userpic;
        TextView nameText = contactViewHolder.nameText;
        RelativeLayout container = contactViewHolder.container;
        ImageView selectIcon = contactViewHolder.selectionIcon;
        // Listeners are set again on every bind, so a rebind after a mode change picks up the
        // right ones.
        applyListeners(container);
        selectIcon.setVisibility(mode == ContactsWidgetMode.EDIT ? View.VISIBLE : View.GONE);
        userPic.setVisibility(View.VISIBLE);
        contactViewHolder.contact.loadImageInto(userPic);
        // Team accounts show their caption and second title instead of the split name.
        if (TeamMirageContact.isTeamUser(contactViewHolder.contact.getPath())) {
            TeamMirageContact teammiragecontact = (TeamMirageContact) contactViewHolder.contact;
            Analytics.setTeamName(nameText, teammiragecontact.getCaption(), teammiragecontact.getTitle2());
        } else {
            // Other titles are split on whitespace: the first word plus the initial of the second,
            // e.g. Ann Lee becomes Ann L; a title without whitespace shows as it is.
            String[] splitedTitle = contactViewHolder.contact.getTitle().split("\\s+");
            if (splitedTitle.length > 1) {
                char second = splitedTitle[1].charAt(0);
                // The initial is split into its high and low byte for Analytics.isPrintable; if
                // that check fails, only the first word shows.
                codeUnitBuffer = new byte[2];
                codeUnitBuffer[0] = (byte)((second & 0xff00) >> 8);
                codeUnitBuffer[1] = (byte)(second & 0xff);
                if (Analytics.isPrintable(codeUnitBuffer))
                    nameText.setText((new StringBuilder((String) splitedTitle[0])).append(" ").append((char) splitedTitle[1].charAt(0)).toString());
                else
                    nameText.setText(splitedTitle[0]);
            } else
                if (splitedTitle.length > 0)
                    nameText.setText(splitedTitle[0]);
                else
                    nameText.setText("");
        }

        // The wheel spins while the contact is marked loaded and stops otherwise, so clearing the
        // mark and rebinding stops it, as onUploadCancelled does.
        if (contactViewHolder.contact.isLoaded())
            progressWheel.startSpinning();
        else
            progressWheel.stopSpinning();
    }

    /**
     * Slots in use, counter included, e.g. 7 contacts give 8.
     */
    public final int contactCount() {
        return 1 + contacts.size();
    }

    /**
     * The drag helper is built and set up once, on first use.
     */
    final ContactsWidgetDragTouchListener getTouchHelper() {
        if (dragTouchListener == null) {
            dragTouchListener = new ContactsWidgetDragTouchListener(this);
            dragTouchListener.init();
            dragTouchListener.setScrollView((ScrollView) this);
        }
        return dragTouchListener;
    }

    /**
     * In normal mode a long press is reported as a press too, and it is always consumed.
     */
    @Override
    public final boolean onLongClick(View view) {
        if (clickListener != null)
            clickListener.onViewPressed(view);
        return true;
    }

    /**
     * Can be called from any thread: the list is handed to the activity's UI thread, so the
     * context must be an Activity.
     */
    public final void updateContacts(List<Media> list) {
        ((Activity)getContext()).runOnUiThread(new ContactListUpdateRunnable(this, list));
    }

    public final void applyPendingUpdates(List<Media> list) {
        // Busy or locked: the list waits in the queue until a slide ends or the widget is
        // unlocked.
        if (busy || interactionLocked) {
            pendingUpdates.add(list);
            return;
        }
        busy = true;
        // Each item moves to the front in list order, so the last one ends up first, e.g. [A, B]
        // on [C, A] gives [B, A, C]; each is also removed from the repository with false, and its
        // wheel stopped.
        for (Media media : list) {
            contacts.remove(media);
            contacts.add(0, media);
            ContactRepository contactrepository = ContactRepository.getInstance();
            contactrepository.removeItem(media, false);
            ContactViewHolder contactviewholder = findViewHolder(media);
            if (contactviewholder != null) {
                contactviewholder.contact.setLoaded(false);
                contactviewholder.progressWheel.stopSpinning();
            }
        }

        // Every cell slides to its new slot; when the slide ends the listener clears busy and
        // applies the next queued list.
        animateToPositions(new ContactAnimationEndListener(this), true);
    }

    /**
     * returns the view holder of the given contact, or null if there is none
     */
    private ContactViewHolder findViewHolder(Media media) {
        return viewsByKey.get(keyFor(media));
    }

    /**
     * Maps a slot to its contact; slot 0 and below give null, so the counter has no contact.
     */
    private Media contactAt(int i) {
        return i > 0 ? contacts.get(i - 1) : null;
    }

    /**
     * adds Y and X slide animations of the contact at fromPosition towards toPosition to the given AnimatorSet
     */
    private void addSlideAnimation(AnimatorSet animatorset, int fromPosition, int toPosition) {
        // Negative slots, the counter slot and contacts without a cell add no animation.
        if (fromPosition >= 0) {
            String key = keyFor(contactAt(fromPosition));
            if (key != null) {
                ContactViewHolder viewHolder = viewsByKey.get(key);
                if (viewHolder != null) {
                    View view = viewHolder.container;
                    Rect rect = rectForPosition(toPosition);
                    // X and Y animate from where the view is now, so a slide interrupted midway
                    // continues from its current spot.
                    ObjectAnimator objectanimatorY = ObjectAnimator.ofFloat(view, "Y", new float[] {
                            view.getY(), rect.top
                    });
                    ObjectAnimator objectanimatorX = ObjectAnimator.ofFloat(view, "X", new float[] {
                            view.getX(), rect.left
                    });
                    animatorset.play(objectanimatorY);
                    animatorset.play(objectanimatorX);
                }
            }
        }
    }

    public final void refreshContact(Media media) {
        if (contacts.contains(media)) {
            ContactViewHolder contactviewholder = findViewHolder(media);
            if (contactviewholder != null) {
                bindHolder(contactviewholder);
            }
        }
    }

    public final void refreshContacts(List<Media> list) {
        if (list != null) {
            java.util.Iterator<Media> mediaIterator = list.iterator();
            while(mediaIterator.hasNext()) {
                Media media = mediaIterator.next();
                refreshContact(media);
            }

        }
    }

    public final void setCounterEditMode(boolean flag) {
        counterView.setEditMode(flag);
    }

    protected final ContactsWidgetEditLayout getEditLayout() {
        if (editLayout == null)
        {
            editLayout = new ContactsWidgetEditLayout(getContext());
            editLayout.setVisibility(View.GONE);
            // The listener is read only here, so setEditLayoutListener must run before the first
            // call for the layout to get it.
            editLayout.setListener(editLayoutListener);
            // Index 0 puts the layout above the contacts; onScrollChanged compares the scroll
            // offset with its height.
            contentLayout.addView(editLayout, 0);
        }
        return editLayout;
    }

    public final void setEditLayoutListener(EditActionListener editactionlistener) {
        editLayoutListener = editactionlistener;
    }


    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionevent) {
        return super.onInterceptTouchEvent(motionevent);
    }

    @Override
    public final void onDragMove(View view) {
        // Uses the centre of the dragged view, e.g. centre (350, 300) with columnWidth 260 and
        // rowHeight 240 gives slot 1 + 1 * 4 = 5.
        float f = view.getX() + view.getWidth() / 2;
        float f1 = view.getY() + view.getHeight() / 2;
        int i = -1;
        // A centre above the content leaves the slot at -1.
        if (f1 >= 0F)
            i = (int)f / columnWidth + (int)f1 / rowHeight * 4;
        // The counter slot and slots past the last contact are never targets. On a new valid slot
        // the dragged contact moves there and the others slide, skipping it; otherwise a view
        // within dragGraceY of the visible bottom sends message 1 to autoScrollHandler, near the
        // top message 2, and elsewhere both are withdrawn.
        if (i != dragTargetIndex && i > 0 && i < contactCount()) {
            dragTargetIndex = i;
            Media media = ((ContactViewHolder)view.getTag()).contact;
            contacts.remove(media);
            contacts.add(i - 1, media);
            // In edit mode, a reorder locks scrolling.
            if (mode == ContactsWidgetMode.EDIT)
                scrollLocked = true;
            animateToPositions(null, false);
            // The wobble starts with the first reorder of a drag and covers the contacts in the
            // order at that moment.
            if (!reorderAnimating) {
                reorderAnimating = true;
                reorderAnimator = new AnimatorSet();
                for (int i1 = 0; i1 < contacts.size(); i1++)
                    if (i1 != dragTargetIndex - 1) {
                        ContactViewHolder contactviewholder = findViewHolder((Media)contacts.get(i1));
                        if (contactviewholder != null) {
                            RelativeLayout relativelayout = contactviewholder.container;
                            AnimatorSet animatorset = reorderAnimator;
                            ObjectAnimator a[] = new ObjectAnimator[1];
                            float af[] = new float[2];
                            af[0] = -2F;
                            af[1] = 2F;
                            ObjectAnimator objectanimator = ObjectAnimator.ofFloat(relativelayout, "rotation", af);
                            // -1 is INFINITE and 2 is REVERSE: each cell swings between -2 and 2
                            // degrees every 300 ms until it is cancelled.
                            objectanimator.setRepeatCount(-1);
                            objectanimator.setRepeatMode(2);
                            objectanimator.setDuration(300L);
                            a[0] = objectanimator;
                            animatorset.playTogether(a);
                        }
                    }

                reorderAnimator.setInterpolator(new LinearInterpolator());
                reorderAnimator.start();
            }
        } else
            if ((float)view.getHeight() + view.getY() - (float)getScrollY() > (float)(getHeight() - dragGraceY))
                autoScrollHandler.sendEmptyMessage(1);
            else
                if (view.getY() - (float)getScrollY() < (float)dragGraceY)
                    autoScrollHandler.sendEmptyMessage(2);
                else {
                    autoScrollHandler.removeMessages(1);
                    autoScrollHandler.removeMessages(2);
                }
    }

    /**
     * Stops the wobble and turns each cell except the one at the drag target back to 0 degrees
     * over 100 ms; it does nothing before the first wobble.
     */
    private void cancelReorderAnimation() {
        if (reorderAnimator != null) {
            reorderAnimator.cancel();
            reorderAnimating = false;
            reorderAnimator = new AnimatorSet();
            for (int i = 0; i < contacts.size(); i++)
                if (i != dragTargetIndex - 1) {
                    ContactViewHolder contactviewholder = findViewHolder((Media)contacts.get(i));
                    if (contactviewholder != null) {
                        RelativeLayout relativelayout = contactviewholder.container;
                        AnimatorSet animatorset = reorderAnimator;
                        ObjectAnimator a[] = new ObjectAnimator[1];
                        float af[] = new float[1];
                        af[0] = 0F;
                        ObjectAnimator objectanimator = ObjectAnimator.ofFloat(relativelayout, "rotation", af);
                        objectanimator.setDuration(100L);
                        a[0] = objectanimator;
                        animatorset.playTogether(a);
                    }
                }

            reorderAnimator.setInterpolator(new LinearInterpolator());
            reorderAnimator.start();
        }
    }

    /**
     * creates animations for moving the contacts into their current positions;
     * unless onlyException is true, the dragged contact is skipped
     */
    private void animateToPositions(Animator.AnimatorListener listener, boolean onlyException) {
        AnimatorSet animatorSet = new AnimatorSet();
        for (int i = 0; i < contacts.size(); i++)
            if (onlyException || i != dragTargetIndex - 1)
                addSlideAnimation(animatorSet, i + 1, i + 1);

        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
    }

    /**
     * stores the new order of the contacts and returns the rectangle of the position
     * where the contact is released, or null
     */
    @Override
    public final Rect getDropBounds() {
        int size = contacts.size();
        // Saved order counts down from the front, e.g. 3 contacts get 3, 2, 1, so a higher value
        // is nearer the top; each item is written back, so the order outlasts a reload.
        for (int i = size - 1; i >= 0; i--) {
            Media media = contacts.get(i);
            media.setSavedAt(size - i);
            if (media instanceof Contact2)
                ContactRepository.getInstance().saveContact((Contact2) media);
            else if (media instanceof Group)
                ContactRepository.getInstance().saveGroup((Group) media);
        }
        // The wobble stops once the new order is stored.
        cancelReorderAnimation();
        // The rectangle of the last target slot, or null when dragTargetIndex is 0 or below.
        return dragTargetIndex > 0 ? rectForPosition(dragTargetIndex) : null;
    }

    /**
     * Starts as the dragged contact's own slot, so onDragMove reacts only once the centre enters
     * another slot.
     */
    @Override
    public final void onDragStart(View view) {
        ContactViewHolder viewHolder = (ContactViewHolder)view.getTag();
        dragTargetIndex = 1 + contacts.indexOf(viewHolder.contact);
    }

    /**
     * True while the drag helper reports a drag; the helper is created if it does not exist yet.
     */
    public final boolean isSelectionBlocked() {
        return getTouchHelper().isDragging();
    }

    public final boolean isSelectMode() {
        return mode == ContactsWidgetMode.BULK;
    }

    /**
     * True only in bulk mode once the set exists; before the first selection it is null and this
     * returns false.
     */
    public final boolean isSelectionEmpty() {
        return isSelectMode() && selectedContacts != null && selectedContacts.isEmpty();
    }

    public final List<Media> getSelectedContacts() {
        return new ArrayList<Media>(selectedSet());
    }

    final Set<Media> selectedSet() {
        if (selectedContacts == null)
            selectedContacts = new HashSet<Media>();
        return selectedContacts;
    }

    boolean isSelected(Media media) {
        return selectedSet().contains(media);
    }

    /**
     * The same flag, bulk mode with nothing selected, goes to the home screen twice and fades the
     * source text in; the context must be the HomeScreen.
     */
    final void updateEditOverlay() {
        boolean flag = mode == ContactsWidgetMode.BULK && !hasSelection();
        ((HomeScreen)getContext()).updateBulkSelectionState(flag, flag);
        if (flag)
            CameraUtil.fadeIn(selectionSourceView);
        else
            CameraUtil.fadeOut(selectionSourceView);
    }

    private android.view.View.OnClickListener getEditClickListener() {
        if (editClickListener == null)
            editClickListener = new EditButtonClickListener(this);
        return editClickListener;
    }

    private boolean hasSelection() {
        return selectedContacts != null && !selectedContacts.isEmpty();
    }

    /**
     * In bulk mode with a selection it first reports a counter press, so clickListener must be
     * set. It returns false in bulk mode with nothing selected or while a drag is under way.
     */
    public final boolean canLeaveSelectMode() {
        if (mode == ContactsWidgetMode.BULK && hasSelection())
            clickListener.onViewPressed(counterView);
        return !(mode == ContactsWidgetMode.BULK && !hasSelection()) && !getTouchHelper().isDragging();
    }

    /**
     * Like canLeaveSelectMode, but sends a release and ignores dragging. The release goes out in
     * any mode: the pull back that pressed has already left bulk mode when the finger lifts.
     */
    public final boolean canLeaveEditMode() {
        clickListener.onViewReleased(counterView);
        return !(mode == ContactsWidgetMode.BULK && !hasSelection());
    }

    /**
     * Clears the loaded mark of every contact; the views keep their state until they are next
     * bound.
     */
    public final void clearRotation() {
        Media media;
        for (Iterator<Media> iterator = contacts.iterator(); iterator.hasNext(); media.setLoaded(false))
            media = (Media)iterator.next();

    }

    public final int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Cells that fit the taller of the available height and the widget, plus one row, e.g.
     * availableHeight 1000 and rowHeight 240 give (1 + 4) * 4 = 20.
     */
    public final int computeVisibleRows() {
        return (1 + Math.max(ScreenMetrics.availableHeight, getHeight()) / rowHeight) * 4;
    }

    final void updateSelectionCount() {
        // A cap of 0 hides the count text for good.
        if (maxBulkParties == 0) {
            selectionCountView.setVisibility(GONE);
        } else {
            TextView textview = selectionCountView;
            int i;
            if (mode == ContactsWidgetMode.BULK && hasSelection())
                i = View.VISIBLE;
            else
                i = View.GONE;
            textview.setVisibility(i);
            // E.g. with the cap 10 already filled in and 3 selected, {number_of_selected} becomes
            // 3; the text is updated even while hidden.
            selectionCountView.setText(selectedPartiesText.replace("{number_of_selected}", String.valueOf(selectedSet().size())));
        }
    }

    @Override
    public final void onListsChanged(List<Media> list, List<Media> list1, boolean flag) {
         {
            // Removed items leave the list and, if they have a cell, the container and viewsByKey.
            Iterator<Media> mediaIterator = list.iterator();
            while(mediaIterator.hasNext()) {
                Media media = mediaIterator.next();
                contacts.remove(media);
                String s = keyFor(media);
                ContactViewHolder contactviewholder = viewsByKey.get(s);
                if (contactviewholder != null) {
                    contactsContainer.removeView(contactviewholder.container);
                    viewsByKey.remove(s);
                }
            }

        }
         {
            // Added items go to the front in list order; new ones get a cell built for slot 1,
            // which binds the item just inserted.
            Iterator<Media> mediaIterator2 = list1.iterator();
            while(mediaIterator2.hasNext()) {
                Media media2 = mediaIterator2.next();
                if (contacts.contains(media2)) {
                    contacts.remove(media2);
                    contacts.add(0, media2);
                } else {
                    contacts.add(0, media2);
                    View view = createContactView(1);
                    view.setVisibility(View.VISIBLE);
                    contactsContainer.addView(view);
                }
            }

        }
        // The container is resized and all cells jump to their slots without animation.
        layoutHeight();
        relayoutContacts();
        // flag rebinds the first contact, which is the last added item when list1 is not empty.
        if (flag)
            refreshContact(contacts.get(0));
    }

    // =========================
    // Members the home screen and the scroll view call
    // =========================

    private PullListener pullListener;
    private boolean pulledBack;
    private boolean touching;
    /**
     * Starts idle, so only a real scroll produces the first report.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Posted 100 ms after each scroll change and finger lift; it reports idle only if no finger is
     * down by then, and each repost replaces the last one.
     */
    private final Runnable scrollIdleCheck = new Runnable() {
        @Override
        public void run() {
            if (!touching) {
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    /**
     * While locked, list updates wait (see setInteractionLocked), e.g. while a contact is hidden
     * for a message on show.
     */
    public final void setScrollLocked(boolean locked) {
        // The scroll lock and the interaction lock change together, so list updates wait for the
        // unlock.
        scrollLocked = locked;
        setInteractionLocked(locked);
    }

    /**
     * A cancelled upload's recipients leave their sending look.
     */
    public final void onUploadCancelled(List<Media> recipients) {
        for (Media media : recipients) {
            media.setLoaded(false);
        }
        // The rebind stops each wheel because bindContact stops it when the loaded mark is clear;
        // recipients not shown in the widget are skipped.
        refreshContacts(recipients);
    }

    /**
     * The one recipient of a cancelled upload gives a short shake of its cell.
     */
    public final void onSingleUploadCancelled(List<Media> recipients) {
        if (!recipients.isEmpty()) {
            View view = contactView(recipients.get(0));
            if (view != null) {
                // The cell moves 12 px right, 12 px left, 6 px right and back to 0 over 300 ms.
                ObjectAnimator.ofFloat(view, "translationX", 0f, 12f, -12f, 6f, 0f).setDuration(300).start();
            }
        }
    }

    /**
     * Whole rows scrolled out of view at the top.
     */
    public final int getScrolledRows() {
        // E.g. scrollY 500 and rowHeight 240 give 2.
        return getScrollY() / rowHeight;
    }

    public final int getVisibleHeight() {
        return getHeight();
    }

    public final int getContentHeight() {
        return contentLayout.getHeight();
    }

    public final void setCounterValue(int count) {
        counterView.setCount(count);
    }

    /**
     * Stops the edit wobble and the cells' loading wheels.
     */
    public final void stopAnimations() {
        // A no-op for the wobble if no drag has ever run.
        cancelReorderAnimation();
        for (ContactViewHolder holder : viewsByKey.values()) {
            holder.progressWheel.stopSpinning();
        }
    }

    /**
     * The camera cover stays while the widget is in edit or bulk mode.
     */
    public final boolean isCoverLocked() {
        return mode != ContactsWidgetMode.NORMAL;
    }

    /**
     * Replaces the selection, e.g. with the recipients of a message just sent.
     */
    public final void setSelectedContacts(List<Media> list) {
        Set<Media> selection = selectedSet();
        if (selection != list) {
            selection.clear();
            selection.addAll(list);
        }
        // The counter and the count text follow the new selection; updateEditOverlay is not called
        // here.
        refreshCounter();
        updateSelectionCount();
    }

    /**
     * A message came in: the counter shows the new count.
     */
    public final void refreshInbox(boolean animate) {
        // The count is reset whether or not it is animated.
        counterView.resetCount();
        // The swell runs only when asked for and while the counter is visible.
        if (animate && counterVisibility == VISIBLE) {
            // a short swell from which it springs back
            counterView.setScaleX(1.3f);
            counterView.setScaleY(1.3f);
            ViewAnimations.scaleTo(counterView, 1f);
        }
    }

    /**
     * Offline, the contacts are dimmed.
     */
    public final void setOnline(boolean online) {
        contactsContainer.setAlpha(online ? 1f : 0.5f);
    }

    final void setPullListener(PullListener listener) {
        pullListener = listener;
    }

    /**
     * Pushing the content up past the open edit layout counts as pulling it back; the listener
     * hears it once per gesture, and hears the release when that finger lifts. The scroll listener
     * gets list-style scroll states.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Needs a finger down, content moving up (t growing), a visible edit layout and an offset
        // of at least its height; pulledBack stops repeats until the finger lifts.
        if (touching && !pulledBack && t > oldt && editLayout != null && editLayout.getVisibility() == VISIBLE
                && t >= editLayout.getHeight()) {
            pulledBack = true;
            if (pullListener != null) {
                pullListener.onContentPulledBack();
            }
        }
        // A finger down means touch scrolling, otherwise the motion is a fling; idle follows later
        // from scrollIdleCheck.
        setScrollState(touching ? AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        removeCallbacks(scrollIdleCheck);
        postDelayed(scrollIdleCheck, 100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Set before super.onTouchEvent, so scroll changes caused by this event already count
            // as touch scrolling.
            touching = true;
        }
        boolean handled = super.onTouchEvent(ev);
        // Lifting or cancelling ends the gesture: a pull back is released once, and the idle check
        // is rescheduled because no further scroll change may arrive.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (pulledBack) {
                pulledBack = false;
                if (pullListener != null) {
                    pullListener.onContentReleased();
                }
            }
            removeCallbacks(scrollIdleCheck);
            postDelayed(scrollIdleCheck, 100);
        }
        return handled;
    }

    private void setScrollState(int state) {
        // Only real changes reach the scroll listener.
        if (state != scrollState) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(null, state);
            }
        }
    }

}
