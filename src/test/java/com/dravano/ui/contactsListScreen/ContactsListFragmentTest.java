/*
 * Drives the contacts list that HomeScreen's search view opens, with finger taps and swipes, and
 * checks what its rows show and what StubBackend and ContactRepository hold afterward. Each test
 * starts from fresh singletons through ContactsHome.reset, seeds contacts or groups, signs in with
 * ContactsHome.open and opens the list with openList. Rows are compared as text: rows joins every
 * adapter row's visible texts with "|", so headers, row buttons and names appear in list order.
 * shown and open find an item's row on screen and slide it open, and several tests restart the app
 * to check what was stored.
 */
package com.dravano.ui.contactsListScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import com.dravano.api.request.BlockUserRequest;
import com.dravano.api.request.GetBlockedUsersRequest;
import com.dravano.net.response.DataResponse;
import com.dravano.net.response.ObjectListResponse;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.RepositoryReset;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dravano.ui.widget.GroupOptionsMenuView;
import com.priberio.mirage.data.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsListFragmentTest {

    @Before
    public void reset() throws Exception {
        ContactsHome.reset();
    }

    /** The search button opens the list, waited for until its rows are laid out. */
    private static ContactsListFragment openList(HomeScreen home) throws InterruptedException {
        ContactsHome.tap(home.findViewById(R.id.search_view));
        // More than one laid-out child means rows beyond the top one are present before tests read
        // or tap list children.
        assertTrue(ContactsHome.await(() -> home.contactsListFragment != null && home.contactsListFragment.getView() != null
                && ((ListView) home.contactsListFragment.getView().findViewById(R.id.contacts_list)).getChildCount() > 1));
        return home.contactsListFragment;
    }

    /**
     * Asks the adapter for a fresh view of every position, not only those on screen, so rows
     * outside the visible area still count; a group row under Recent reads, for example,
     * "Recent|Hide|Mute|Band|".
     */
    private static String rows(ContactsListFragment list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            all.append(ContactsHome.texts(list.adapter.getView(i, null, list.listView)));
        }
        return all.toString();
    }

    @Test
    public void searchButtonOpensSectionedListThatTypingFilters() throws Exception {
        ContactsHome.contact("recent-1", "alice");
        Contact2 bob = ContactsHome.contact("book-1", "bob");
        bob.setSaved(false);
        bob.setPhoneNumber("+447700900111");
        Contact2 carol = ContactsHome.contact("blocked-1", "carol");
        carol.setSaved(false);
        carol.setBlocked(true);
        // contact() already saved each one, so bob and carol are saved again after being changed.
        ContactRepository.getInstance().saveContact(bob);
        ContactRepository.getInstance().saveContact(carol);
        HomeScreen home = ContactsHome.open("+447700900601", "lister");

        ContactsListFragment list = openList(home);
        String all = rows(list);
        // The three sections come in this order, each followed by its contact: saved alice under
        // Recent, unsaved bob with a phone number under Contacts, blocked carol under Blocked.
        assertTrue(all, all.matches(".*Recent\\|.*alice\\|.*Contacts\\|.*bob\\|.*Blocked\\|.*carol\\|.*"));

        ((EditText) list.getView().findViewById(R.id.search_field)).setText("bo");
        // Filtering is awaited by alice's row going; then only bob, matching "bo", remains under
        // Contacts, and blocked carol is filtered out as well.
        assertTrue(ContactsHome.await(() -> !rows(list).contains("alice")));
        assertTrue(rows(list), rows(list).matches(".*Contacts\\|.*bob\\|.*"));
        assertFalse(rows(list).contains("carol"));
    }

    @Test
    public void addUserByUsernameSubscribesAndShowsTheContact() throws Exception {
        // newfriend exists only on the stub server, so adding it depends on the lookup there.
        StubBackend.user("+447700900602", "newfriend");
        HomeScreen home = ContactsHome.open("+447700900603", "adder");
        ContactsHome.contact("recent-2", "alice");
        ContactsListFragment list = openList(home);

        addByUsername(list, "newfriend");

        // The list closes after the add, then the new contact appears in HomeScreen's contact
        // widget, found in the repository by username through find.
        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(find("newfriend")) != null));
    }

    @Test
    public void unknownUsernameShowsNoUserFound() throws Exception {
        HomeScreen home = ContactsHome.open("+447700900604", "seeker");
        ContactsHome.contact("recent-3", "alice");
        ContactsListFragment list = openList(home);

        // The list's first child is the top row holding Add user; this test clicks directly, where
        // addByUsername taps with a finger.
        list.listView.getChildAt(0).findViewById(R.id.add_user_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edittext)).setText("nobodyhere");
        ask.findViewById(R.id.btn).performClick();
        // A newer dialog with two-button content means the lookup has answered; its text, with the
        // "|" separators removed, must equal the no-user message.
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != ask
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content) != null));
        assertEquals(home.getString(R.string.dialog_confirm_add_user_no_user),
                ContactsHome.texts(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content)).replace("|", ""));
    }

    /**
     * Compares the username with getUrl2 of each repository contact; returns null when none
     * matches.
     */
    private static Contact2 find(String username) {
        for (Contact2 contact : ContactRepository.getInstance().getContacts()) {
            if (username.equals(contact.getUrl2())) {
                return contact;
            }
        }
        return null;
    }

    private static List<String> blockedOnServer() {
        // Fetches the blocked users through GetBlockedUsersRequest, waiting on its result, and
        // returns each entry's path for comparison with a contact's getPath.
        StubBackend.Result<ObjectListResponse> blocked = new StubBackend.Result<>();
        new GetBlockedUsersRequest(blocked);
        List<String> ids = new ArrayList<>();
        for (Object user : blocked.get().items) {
            ids.add(((Message3) user).getPath());
        }
        return ids;
    }

    @Test
    public void swipedOpenRowsBlockAContactAndMuteAGroup() throws Exception {
        // bobby is known only by phone number, so his row carries Block; Crew, made with bob608
        // and mark limit 0, gives a group row under Recent.
        Contact2 bob = other("+447700900605", "bobby");
        Message3 member = StubBackend.user("+447700900608", "bob608");
        HomeScreen home = ContactsHome.open("+447700900606", "blocker");
        Group crew = ContactsHome.group("Crew", member, 0);
        ContactsListFragment list = openList(home);

        ContactViewHolder row = open(list, bob, true);
        // An unsaved, unblocked contact's right button reads Block.
        assertEquals(list.getString(R.string.contacts_screen_btn_block), row.rightButton.getText().toString());
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> rows(list).matches(".*Blocked\\|.*bobby\\|.*")));
        // The block is checked on both sides: the row moves under Blocked and the server's blocked
        // list holds exactly bobby's path.
        assertEquals(Arrays.asList(bob.getPath()), blockedOnServer());

        // the Recent group row's Mute opens the group menu, whose first choice mutes for 8 h
        row = open(list, crew, true);
        assertEquals(list.getString(R.string.contacts_screen_btn_mute), row.rightButton.getText().toString());
        AppStart.tap(row.rightButton);
        GroupOptionsMenuView menu = list.getView().findViewById(R.id.group_menu);
        // The menu counts as ready once shown and slid fully in, at translation 0.
        assertTrue(ContactsHome.await(() -> menu.isShown() && menu.getTranslationY() == 0));
        assertEquals("\uD83D\uDD15 8 h", ((TextView) menu.getChildAt(0)).getText().toString());
        AppStart.tap(menu.getChildAt(0));
        assertTrue(ContactsHome.await(crew::isMuted));
        assertFalse(menu.isMenuVisible());
        // Tapping the muted group's right button again unmutes it, with no menu choice needed.
        AppStart.tap(open(list, crew, true).rightButton);
        assertTrue(ContactsHome.await(() -> !crew.isMuted()));
        // back closes the list, rebuilt with no search typed
        home.onBackPressed();
        // Back removes the fragment; the wait ends once it is no longer added.
        assertTrue(ContactsHome.await(() -> !list.isAdded()));

        // restart renews the singletons on the same store, so bobby under Blocked shows that the
        // block was stored.
        ContactsListFragment again = openList(ContactsHome.restart());
        assertTrue(rows(again), rows(again).matches(".*Blocked\\|.*bobby\\|.*"));
    }

    @Test
    public void hideFromRecentsAndDeleteAfterItsWarning() throws Exception {
        Contact2 alice = ContactsHome.contact("recent-5", "alice");
        Contact2 carol = ContactsHome.contact("blocked-5", "carol");
        carol.setSaved(false);
        carol.setBlocked(true);
        ContactRepository.getInstance().saveContact(carol);
        HomeScreen home = ContactsHome.open("+447700900607", "tidier");
        // Waits for alice in the widget first, so her later disappearance from it is a real
        // change.
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(alice) != null));
        ContactsListFragment list = openList(home);

        // A tap, not a swipe, opens the blocked row; its right button asks with a warning before
        // deleting.
        AppStart.tap(open(list, carol, false).rightButton);
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.contact_screen_remove_user_warning),
                ContactsHome.texts(warning.findViewById(R.id.dialog_two_btns_content)).replace("|", ""));
        // btn_two confirms the warning; carol then leaves the list and is marked hidden.
        AppStart.tap(warning.findViewById(R.id.btn_two));
        assertTrue(ContactsHome.await(() -> !rows(list).contains("carol")));
        assertTrue(carol.isHidden());

        // alice's left button takes her off the recents, seen as her no longer being saved.
        AppStart.tap(open(list, alice, true).leftButton);
        assertTrue(ContactsHome.await(() -> !alice.isSaved()));
        // goBack closes the list, after which alice must leave the widget.
        list.goBack();
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(alice) == null));
        // After the repository reset, no recent item may carry alice's path.
        RepositoryReset.reset();
        for (Media recent : ContactRepository.getInstance().getRecentItems()) {
            assertFalse(alice.getPath().equals(recent.getPath()));
        }
    }

    /** A user signed in on another install, known here by phone number (an unsaved contact). */
    private static Contact2 other(String telephone, String username) {
        // contact() first saves under the stub user's path; the phone number and unsaved state are
        // added after that and saved again, and the contact saveContact returns is handed back.
        Contact2 contact = ContactsHome.contact(StubBackend.user(telephone, username).getPath(), username);
        contact.setPhoneNumber(telephone);
        contact.setSaved(false);
        return ContactRepository.getInstance().saveContact(contact);
    }

    /** The rows that show the item whole on screen, once a finger has dragged the list toward it where none did. */
    private static List<View> shown(ContactsListFragment list, Object item) {
        // Up to 8 rounds, each idling the looper 500 ms so scrolling settles, then collecting rows
        // whose holder shows this very object (matched by identity) and lie wholly within the
        // list's height. An item can have two rows, as a group under Recent and Groups.
        List<View> rows = new ArrayList<>();
        for (int drag = 0; drag < 8 && rows.isEmpty(); drag++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (int i = 0; i < list.listView.getChildCount(); i++) {
                View row = list.listView.getChildAt(i);
                if (row.getTag() instanceof ContactViewHolder && ((ContactViewHolder) row.getTag()).item == item
                        && row.getTop() >= 0 && row.getBottom() <= list.listView.getHeight()) {
                    rows.add(row);
                }
            }
            // Finds the item's adapter position, stopping at the last one, so the swipe's
            // direction can be chosen.
            int at = 0;
            while (at < list.adapter.getCount() - 1 && list.adapter.getItem(at) != item) {
                at++;
            }
            if (rows.isEmpty()) {
                // Drags by a third of the list's height: downward when the item lies above the
                // first visible row, upward otherwise; for example a 900 px list moves 300 px per
                // round.
                AppStart.swipe(list.listView, 0, (at < list.listView.getFirstVisiblePosition() ? 1 : -1) * list.listView.getHeight() / 3);
            }
        }
        // Fails, naming the item, if 8 rounds never bring a whole row of it on screen.
        assertFalse("no row shows " + item, rows.isEmpty());
        return rows;
    }

    /** Opens the item's first row to its buttons, with a finger's short swipe to the left or a tap. */
    private static ContactViewHolder open(ContactsListFragment list, Object item, boolean swipe) throws InterruptedException {
        ContactViewHolder row = (ContactViewHolder) shown(list, item).get(0).getTag();
        if (swipe) {
            // A leftward drag of a third of the front layer's width; the wait below needs the back
            // layer shown, the front layer left of 0 and q clear.
            AppStart.swipe(row.frontLayer, -row.frontLayer.getWidth() / 3, 0);
        } else {
            AppStart.tap(row.frontLayer);
        }
        assertTrue(ContactsHome.await(() -> row.backLayer.isShown() && row.frontLayer.getX() < 0 && !row.q));
        return row;
    }

    /** Adds the username through the top row's Add user, with a finger's taps. */
    private static void addByUsername(ContactsListFragment list, String username) throws InterruptedException {
        // The dialog before the tap is kept, so the wait catches a new dialog rather than one left
        // from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        AppStart.tap(list.listView.getChildAt(0).findViewById(R.id.add_user_btn));
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != before));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edittext)).setText(username);
        AppStart.tap(ask.findViewById(R.id.btn));
        // The next dialog, showing a username view, is the confirmation; btn_two accepts it.
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.username) != null));
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_two));
    }

    @Test
    public void aTapOnAGroupRowPutsItInTheWidget() throws Exception {
        Message3 bob = StubBackend.user("+447700900619", "bob619");
        HomeScreen home = ContactsHome.open("+447700900610", "picker");
        Group band = ContactsHome.group("Band", bob, 0);
        ContactsListFragment list = openList(home);

        // the row's info icon, an image button, keeps no focus from the list, which takes the tap
        AppStart.tap(((ContactViewHolder) shown(list, band).get(0).getTag()).fullNameView);
        // Picking the group closes the list and puts Band in the widget.
        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(band) != null));
    }

    @Test
    public void aBlockedRowOpensAgainAfterItsDeleteIsCancelled() throws Exception {
        Contact2 carol = ContactsHome.contact("blocked-20", "carol620");
        carol.setSaved(false);
        carol.setBlocked(true);
        ContactRepository.getInstance().saveContact(carol);
        HomeScreen home = ContactsHome.open("+447700900621", "opener");
        ContactsListFragment list = openList(home);

        ContactViewHolder row = open(list, carol, false);
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != null));
        // btn_one cancels the delete warning, after which the row must slide shut to x 0.
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_one));
        assertTrue(ContactsHome.await(() -> row.frontLayer.getX() == 0 && !row.q));
        // the closed row's buttons, still shown beyond its right edge, leave the next tap to the list
        open(list, carol, false);
    }

    @Test
    public void hiddenRowButtonsTakeNoTaps() throws Exception {
        Contact2 bob = other("+447700900611", "bobby611");
        HomeScreen home = ContactsHome.open("+447700900612", "tapper");
        ContactsListFragment list = openList(home);
        ContactViewHolder row = (ContactViewHolder) shown(list, bob).get(0).getTag();
        // A row fresh on screen keeps its buttons hidden behind it.
        assertFalse(row.backLayer.isShown());

        // a tap where the row's Block button lies picks the contact
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));
        // No block reached the server, though the tap landed where Block lies.
        assertEquals(0, blockedOnServer().size());
    }

    @Test
    public void aSwipedAwayRowLeavesTheOthersUnderTheirHeaders() throws Exception {
        Contact2 alice = ContactsHome.contact("recent-8", "alice");
        other("+447700900622", "dave622");
        Message3 member = StubBackend.user("+447700900623", "bob623");
        HomeScreen home = ContactsHome.open("+447700900613", "swiper");
        Group band = ContactsHome.group("Band", member, 0);
        ContactsListFragment list = openList(home);
        // Three fifths of the list's width, a long rightward swipe that removes the row rather
        // than opening it.
        int far = list.listView.getWidth() * 3 / 5;

        AppStart.swipe(((ContactViewHolder) shown(list, alice).get(0).getTag()).avatarView, far, 0);
        assertTrue(ContactsHome.await(() -> !rows(list).contains("alice")));
        // With alice gone, Recent still holds Band with Hide and Mute, Groups holds Band with Mute
        // and Delete, and dave622 stays under Contacts with Block.
        assertTrue(rows(list), rows(list).matches(".*Recent\\|Hide\\|Mute\\|Band\\|.*Groups\\|Mute\\|Delete\\|Band\\|Contacts\\|Block\\|dave622\\|.*"));

        // the group's row under Groups goes, its row under Recent stays
        AppStart.swipe(((ContactViewHolder) shown(list, band).get(1).getTag()).avatarView, far, 0);
        assertTrue(ContactsHome.await(() -> !rows(list).contains("Groups")));
        assertTrue(rows(list), rows(list).matches(".*Recent\\|Hide\\|Mute\\|Band\\|.*Contacts\\|Block\\|dave622\\|.*"));
    }

    @Test
    public void anUnblockOutlastsARestart() throws Exception {
        Contact2 carol = other("+447700900614", "carol614");
        HomeScreen home = ContactsHome.open("+447700900615", "forgiver");
        StubBackend.Result<DataResponse> blocked = new StubBackend.Result<>();
        // carol is blocked on the server by a direct request and locally by flag and save, so both
        // agree before the list opens.
        new BlockUserRequest(blocked, carol.getPath());
        StubBackend.assertSuccess(blocked.get());
        carol.setBlocked(true);
        ContactRepository.getInstance().saveContact(carol);
        ContactsListFragment list = openList(home);

        ContactViewHolder row = open(list, carol, false);
        // A blocked contact's right button reads Unblock.
        assertEquals(list.getString(R.string.contacts_screen_btn_unblock), row.rightButton.getText().toString());
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> !rows(list).contains("Blocked")));
        // Unblocking empties the Blocked section and the server's blocked list.
        assertEquals(0, blockedOnServer().size());

        ContactsListFragment again = openList(ContactsHome.restart());
        // After the restart carol614 must still be listed and no Blocked section may return.
        assertTrue(rows(again), rows(again).contains("carol614") && !rows(again).contains("Blocked"));
    }

    @Test
    public void aUserAddedByUsernameStaysInTheWidgetAfterARestart() throws Exception {
        StubBackend.user("+447700900616", "keeper616");
        HomeScreen home = ContactsHome.open("+447700900617", "collector");
        ContactsHome.contact("recent-10", "alice");
        addByUsername(openList(home), "keeper616");
        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));

        HomeScreen again = ContactsHome.restart();
        // The restarted HomeScreen must still show keeper616 in the widget, so the add was stored.
        assertTrue(ContactsHome.await(() -> again.contactsListView.contactView(find("keeper616")) != null));
    }

    @Test
    public void theSignedInUserIsNeitherListedNorAddedToTheWidget() throws Exception {
        HomeScreen home = ContactsHome.open("+447700900618", "myself618");
        ContactsHome.contact("recent-11", "alice");
        ContactsListFragment list = openList(home);
        // The signed-in user's own username is not among the rows.
        assertFalse(rows(list), rows(list).contains("myself618"));

        addByUsername(list, "myself618");
        // Adding one's own username ends with the dialog closed, no widget entry for the self
        // contact and the self contact absent from the contacts.
        assertTrue(ContactsHome.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(null, home.contactsListView.contactView(ContactRepository.getInstance().getSelfContact()));
        assertFalse(ContactRepository.getInstance().getContacts().contains(ContactRepository.getInstance().getSelfContact()));
    }
}
