/*
 * Robolectric tests of the home screen's contacts grid widget, driven by real touches and
 * broadcasts on a HomeScreen. The first test checks the layout, with the counter at slot 0 and
 * each contact at its list index plus one, then walks through a pull-down into edit mode, a
 * removal, a long-press drag and a message that moves a contact to the front, and ends by checking
 * that stored recents keep the shown order. The second test enters bulk mode by the same pull and
 * checks which kinds of item a tap may select. Slots are computed from each cell's pixel position.
 * ContactsHome is reset before each test, and service contacts are cleared and disabled after
 * each.
 */
package com.dravano.ui.contactswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dravano.ui.HomeScreen;
import com.dravano.ui.contactsListScreen.ContactsHome;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.Media;

import com.priberio.mirage.contacts.TeamMirageContact;

import com.priberio.mirage.data.ContactRepository;

import android.content.Intent;

import com.dravano.api.request.StubBackend;
import com.dravano.ui.UiEvent;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.RepositoryReset;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsWidgetScrollViewTest {

    @Before
    public void reset() throws Exception {
        ContactsHome.reset();
    }

    /** Saved contacts, each a little later than the one before. */
    private static Contact2[] contacts(int count) throws InterruptedException {
        // The 2 ms pause keeps each contact's creation time apart from its neighbour's, and the
        // first test's fixed slot numbers depend on that.
        Contact2[] all = new Contact2[count];
        for (int i = 0; i < count; i++) {
            all[i] = ContactsHome.contact("grid-" + i, "grid" + i);
            Thread.sleep(2);
        }
        return all;
    }

    /** The grid cell showing the contact. */
    private static View cell(ContactItem widget, Media contact) {
        View view = widget.contactView(contact);
        // Walks up from the contact's inner view to the ancestor tagged with a ContactViewHolder;
        // contactView must not return null here, or the loop throws.
        while (!(view.getTag() instanceof ContactViewHolder)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The slot the view sits in, counted in the widget's four columns. */
    private static int slot(ContactItem widget, View view) {
        // x minus x modulo the column width is the cell's left edge, so this counts the whole
        // columns to its left: with a width of 100 and x of 250 it gives (250 - 50) / 100 = 2.
        int column = Math.round((view.getX() - view.getX() % widget.getColumnWidth()) / widget.getColumnWidth());
        // The row is y over the cell height, with four slots per row: y 200 and height 100 give
        // row 2, so column 2 lands in slot 2 * 4 + 2 = 10.
        return Math.round(view.getY() / view.getLayoutParams().height) * 4 + column;
    }

    /** The pull-to-refresh view that holds the widget. */
    private static ContactsWidgetScrollView scrollView(View widget) {
        View parent = widget;
        // If no ancestor is a ContactsWidgetScrollView, the walk ends in an exception rather than
        // returning null.
        while (!(parent instanceof ContactsWidgetScrollView)) {
            parent = (View) parent.getParent();
        }
        return (ContactsWidgetScrollView) parent;
    }

    /** Each contact sits in the slot after its place in the widget's order: slot 0 is the counter's. */
    private static void assertSlotsFollowOrder(ContactItem widget) {
        for (Media contact : widget.contacts) {
            // indexOf finds the first equal item, so a duplicate in the list would be checked
            // against the first copy's slot.
            assertEquals(widget.contacts.indexOf(contact) + 1, slot(widget, cell(widget, contact)));
        }
    }

    /** A finger event at the view's centre, moved by dx, dy. */
    private static void touch(View view, int action, float dx, float dy) {
        // Down time and event time are both 0, and the coordinates are relative to the view, which
        // receives the event directly rather than through its parents.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger pulls the widget down from its top and lets go. */
    private static void pullDown(View scroll) {
        // Each pair is an action and a y value at x 50: the finger goes down at 10, moves to 60,
        // 400 and 800, and lifts 790 pixels below where it started.
        float[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}};
        for (float[] move : moves) {
            MotionEvent event = MotionEvent.obtain(0, 0, (int) move[0], 50, move[1], 0);
            scroll.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void gridWithCounterFirstPullForEditRemoveDragToReorderAndLiveUpdate() throws Exception {
        Contact2[] five = contacts(5);
        HomeScreen home = ContactsHome.open("+447700900701", "gridder");
        ContactItem widget = home.contactsListView;
        // Waits for the widget to lay out the oldest contact before any slot is measured.
        assertTrue(ContactsHome.await(() -> widget.contactView(five[0]) != null));
        assertEquals(0, slot(widget, (View) widget.getCounterView().getParent()));
        // The list holds six entries for five contacts, so it has one item besides them.
        assertEquals(6, widget.contacts.size());
        // five[0], created first, is last of the six at index 5, which puts it in slot 6.
        assertEquals(6, slot(widget, cell(widget, five[0])));
        assertSlotsFollowOrder(widget);

        ContactsWidgetScrollView scroll = scrollView(widget);
        pullDown(scroll);
        assertTrue(ContactsHome.await(() -> widget.getEditLayout().isShown()));
        widget.getEditLayout().findViewById(R.id.contacts_widget_edit_button).performClick();
        assertEquals(ContactsWidgetMode.EDIT, widget.getMode());

        // In edit mode, the contact's own button removes it from the grid.
        cell(widget, five[3]).findViewById(R.id.round_contact_edit_btn).performClick();
        assertTrue(ContactsHome.await(() -> widget.contactView(five[3]) == null));
        // With five[3] gone, the oldest contact drops from index 5 to index 4, which is slot 5.
        assertTrue(ContactsHome.await(() -> slot(widget, cell(widget, five[0])) == 5));
        assertSlotsFollowOrder(widget);

        // held, then dragged one row up and one column left, from slot 5 to slot 1, and dropped
        View dragged = cell(widget, five[0]);
        // Holding down for 600 ms lets the hold pass the platform's long-press timeout; the finger
        // then moves in four equal steps to one column width left and one cell height up, and
        // lifts there.
        touch(dragged, MotionEvent.ACTION_DOWN, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int step = 1; step <= 4; step++) {
            touch(dragged, MotionEvent.ACTION_MOVE, -widget.getColumnWidth() * step / 4f, -dragged.getHeight() * step / 4f);
        }
        touch(dragged, MotionEvent.ACTION_UP, -widget.getColumnWidth(), -dragged.getHeight());
        // From slot 5, one row up and one column left is slot 0, the counter's; the dropped
        // contact takes index 0, the first place after the counter.
        assertEquals(0, widget.contacts.indexOf(five[0]));
        assertTrue(ContactsHome.await(() -> slot(widget, cell(widget, five[0])) == 1));
        assertSlotsFollowOrder(widget);

        // a message sent to a contact moves it to the front
        Intent sent = new Intent(HomeScreen.databaseChangeAction).putExtra("broadcast_action_type", UiEvent.SEND_MEDIA_SUCCESS.name())
                .putExtra("receiver_lookup_key", five[2].getPath() + ",").putExtra("message_recipient_name", "grid2");
        // The receiver key is the contact's path followed by a comma, and the broadcast names a
        // successful media send.
        home.sendBroadcast(sent);
        // five[2] moves to index 0 and slot 1, shifting the others one place.
        assertTrue(ContactsHome.await(() -> widget.contacts.indexOf(five[2]) == 0 && slot(widget, cell(widget, five[2])) == 1));
        assertSlotsFollowOrder(widget);

        // the stored recents, read again, keep the widget's order
        List<String> shown = paths(widget.contacts);
        // Resetting the repository drops what it holds in memory, so the recents below are read
        // back from storage.
        RepositoryReset.reset();
        assertEquals(shown, paths(ContactRepository.getInstance().getRecentItems()));
    }

    private static List<String> paths(List<Media> items) {
        List<String> paths = new ArrayList<>();
        for (Media item : items) {
            paths.add(item.getPath());
        }
        return paths;
    }

    /** Taps the contact's cell in bulk mode and returns the toast it shows, if any. */
    private static String select(ContactItem widget, Media contact) {
        // Clears earlier toasts so a toast left by a previous tap is not taken as this tap's
        // result.
        ShadowToast.reset();
        ContactsHome.tap(cell(widget, contact));
        // A null result means the tap showed no toast, which is how an accepted selection looks.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    @After
    public void noServices() {
        // Runs after each test, so the service registered in the bulk test does not carry into the
        // next one.
        ServiceContactsManager.getInstance().clear();
        ServiceContactsManager.getInstance().setEnabled(false);
    }

    @Test
    public void bulkModeSelectsContactsAndRefusesGroupVerifiedTeamTipsServiceAndOverTheMaximum() throws Exception {
        Message3 member = StubBackend.user("+447700900703", "member703");
        StubBackend.user("+447700900702", "bulker");
        Group crew = ContactsHome.group("Crew", member, 1);
        Contact2 tips = ContactsHome.contact("54181483ecbb3d62a", "tips");
        Contact2 service = ContactsHome.contact("service-1", "Chat");
        ServiceEntry chat = new ServiceEntry();
        chat.setProperty("Name", "Chat");
        // The service entry's Name matches the title of the contact created just above it.
        ServiceContactsManager.getInstance().addService(chat);
        ServiceContactsManager.getInstance().setEnabled(true);
        Contact2[] three = contacts(3);
        Contact2 verified = ContactsHome.contact("verified-1", "star");
        verified.setVerified(true);
        HomeScreen home = ContactsHome.open("+447700900702", "bulker");
        ContactItem widget = home.contactsListView;
        assertTrue(ContactsHome.await(() -> widget.contactView(verified) != null));
        pullDown(scrollView(widget));
        assertTrue(ContactsHome.await(() -> widget.getEditLayout().isShown()));
        widget.getEditLayout().findViewById(R.id.contacts_widget_edit_button_bulk).performClick();
        assertEquals(ContactsWidgetMode.BULK, widget.getMode());
        // Set after bulk mode is entered, so only two parties can be picked in this test.
        widget.maxBulkParties = 2;

        // The first two ordinary contacts are accepted and show no toast.
        assertNull(select(widget, three[0]));
        assertNull(select(widget, three[1]));
        // Each refused kind shows its own message and leaves the selection as it was.
        assertEquals(home.getString(R.string.contacts_widget_bulk_mode_cant_select_verified_error), select(widget, verified));
        assertEquals(home.getString(R.string.contacts_widget_bulk_mode_cant_select_group_error), select(widget, crew));
        assertEquals(home.getString(R.string.contacts_widget_bulk_mode_cant_select_tips_error), select(widget, tips));
        // The service message has its "{service name}" placeholder filled with the contact's
        // title.
        assertEquals(home.getString(R.string.contacts_widget_bulk_mode_cant_select_service_error).replace("{service name}", service.getTitle()),
                select(widget, service));
        // Every team contact the widget shows must be refused; if none is shown, the loop checks
        // nothing.
        for (Media contact : widget.contacts) {
            if (contact instanceof TeamMirageContact) {
                assertEquals(home.getString(R.string.contacts_widget_bulk_mode_cant_select_mirage_error), select(widget, contact));
            }
        }
        // A third ordinary contact would exceed the limit of 2, and the message fills "{x}" with
        // that limit.
        assertEquals(home.getString(R.string.contacts_widget_max_number_of_bulk_selected_parties_passed_error).replace("{x}", "2"),
                select(widget, three[2]));
        // Compared as sets, so the order in which contacts were selected does not matter.
        assertEquals(new HashSet<>(Arrays.asList(three[0], three[1])), new HashSet<>(widget.getSelectedContacts()));
    }
}
