package com.dravano.ui.contactsListScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
        assertTrue(ContactsHome.await(() -> home.contactsListFragment != null && home.contactsListFragment.getView() != null
                && ((ListView) home.contactsListFragment.getView().findViewById(R.id.contacts_list)).getChildCount() > 1));
        return home.contactsListFragment;
    }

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
        ContactRepository.getInstance().saveContact(bob);
        ContactRepository.getInstance().saveContact(carol);
        HomeScreen home = ContactsHome.open("+447700900601", "lister");

        ContactsListFragment list = openList(home);
        String all = rows(list);
        assertTrue(all, all.matches(".*Recent\\|.*alice\\|.*Contacts\\|.*bob\\|.*Blocked\\|.*carol\\|.*"));

        ((EditText) list.getView().findViewById(R.id.search_field)).setText("bo");
        assertTrue(ContactsHome.await(() -> !rows(list).contains("alice")));
        assertTrue(rows(list), rows(list).matches(".*Contacts\\|.*bob\\|.*"));
        assertFalse(rows(list).contains("carol"));
    }

    @Test
    public void addUserByUsernameSubscribesAndShowsTheContact() throws Exception {
        StubBackend.user("+447700900602", "newfriend");
        HomeScreen home = ContactsHome.open("+447700900603", "adder");
        ContactsHome.contact("recent-2", "alice");
        ContactsListFragment list = openList(home);

        list.listView.getChildAt(0).findViewById(R.id.add_user_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edittext)).setText("newfriend");
        ask.findViewById(R.id.btn).performClick();
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.username) != null));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_two).performClick();

        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(find("newfriend")) != null));
    }

    @Test
    public void unknownUsernameShowsNoUserFound() throws Exception {
        HomeScreen home = ContactsHome.open("+447700900604", "seeker");
        ContactsHome.contact("recent-3", "alice");
        ContactsListFragment list = openList(home);

        list.listView.getChildAt(0).findViewById(R.id.add_user_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edittext)).setText("nobodyhere");
        ask.findViewById(R.id.btn).performClick();
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != ask
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content) != null));
        assertEquals(home.getString(R.string.dialog_confirm_add_user_no_user),
                ContactsHome.texts(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content)).replace("|", ""));
    }

    private static Contact2 find(String username) {
        for (Contact2 contact : ContactRepository.getInstance().getContacts()) {
            if (username.equals(contact.getUrl2())) {
                return contact;
            }
        }
        return null;
    }

    /** Taps the button with the label on a row showing the item, as after the row's swipe. */
    private static void rowButton(ContactsListFragment list, Object item, int label) {
        String text = list.getString(label);
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (list.adapter.getItem(i) == item && list.adapter.getItemViewType(i) != 3) {
                ContactViewHolder row = (ContactViewHolder) list.adapter.getView(i, null, list.listView).getTag();
                for (android.widget.Button button : new android.widget.Button[] {row.leftButton, row.rightButton}) {
                    if (button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
                        button.performClick();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + text + " for " + item);
    }

    private static List<String> blockedOnServer() {
        StubBackend.Result<ObjectListResponse> blocked = new StubBackend.Result<>();
        new GetBlockedUsersRequest(blocked);
        List<String> ids = new ArrayList<>();
        for (Object user : blocked.get().items) {
            ids.add(((Message3) user).getPath());
        }
        return ids;
    }

    @Test
    public void blockAndUnblockGoThroughTheServer() throws Exception {
        Contact2 bob = other("+447700900605", "bobby");
        HomeScreen home = ContactsHome.open("+447700900606", "blocker");
        ContactsHome.contact("recent-4", "alice");
        ContactsListFragment list = openList(home);

        rowButton(list, bob, R.string.contacts_screen_btn_block);
        assertTrue(ContactsHome.await(() -> rows(list).matches(".*Blocked\\|.*bobby\\|.*")));
        assertEquals(Arrays.asList(bob.getPath()), blockedOnServer());

        rowButton(list, bob, R.string.contacts_screen_btn_unblock);
        assertTrue(ContactsHome.await(() -> !rows(list).contains("Blocked")));
        assertEquals(0, blockedOnServer().size());
    }

    @Test
    public void hideFromRecentsAndDeleteAfterItsWarning() throws Exception {
        Contact2 alice = ContactsHome.contact("recent-5", "alice");
        Contact2 carol = ContactsHome.contact("blocked-5", "carol");
        carol.setSaved(false);
        carol.setBlocked(true);
        ContactRepository.getInstance().saveContact(carol);
        HomeScreen home = ContactsHome.open("+447700900607", "tidier");
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(alice) != null));
        ContactsListFragment list = openList(home);

        rowButton(list, carol, R.string.contacts_screen_btn_delete);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.contact_screen_remove_user_warning),
                ContactsHome.texts(warning.findViewById(R.id.dialog_two_btns_content)).replace("|", ""));
        warning.findViewById(R.id.btn_two).performClick();
        assertFalse(rows(list).contains("carol"));
        assertTrue(carol.isHidden());

        rowButton(list, alice, R.string.contacts_screen_btn_hide);
        list.goBack();
        assertTrue(ContactsHome.await(() -> home.contactsListView.contactView(alice) == null));
        RepositoryReset.reset();
        for (Media recent : ContactRepository.getInstance().getRecentItems()) {
            assertFalse(alice.getPath().equals(recent.getPath()));
        }
    }

    @Test
    public void muteGroupForShortThenLongPeriodAndUnmute() throws Exception {
        Message3 bob = StubBackend.user("+447700900608", "bob608");
        HomeScreen home = ContactsHome.open("+447700900609", "muter");
        Group crew = ContactsHome.group("Crew", bob, 0);
        ContactsHome.contact("recent-6", "alice");
        ContactsListFragment list = openList(home);
        GroupOptionsMenuView menu = list.getView().findViewById(R.id.group_menu);

        for (int hours : new int[] {8, 24}) {
            rowButton(list, crew, R.string.contacts_screen_btn_mute);
            assertTrue(menu.isMenuVisible());
            menu.getChildAt(hours == 8 ? 0 : 1).performClick();
            assertFalse(menu.isMenuVisible());
            assertTrue(ContactsHome.await(crew::isMuted));
            assertTrue(rows(list).contains(home.getString(R.string.contacts_screen_btn_unmute)));
            rowButton(list, crew, R.string.contacts_screen_btn_unmute);
            assertTrue(ContactsHome.await(() -> !crew.isMuted()));
        }
    }

    /** A user signed in on another install, known here by phone number (an unsaved contact). */
    private static Contact2 other(String telephone, String username) {
        Contact2 contact = ContactsHome.contact(StubBackend.user(telephone, username).getPath(), username);
        contact.setPhoneNumber(telephone);
        contact.setSaved(false);
        return ContactRepository.getInstance().saveContact(contact);
    }

    /** The first row on screen that shows the item. */
    private static View shown(ContactsListFragment list, Object item) {
        for (int i = 0; i < list.listView.getChildCount(); i++) {
            View row = list.listView.getChildAt(i);
            if (row.getTag() instanceof ContactViewHolder && ((ContactViewHolder) row.getTag()).item == item) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + item);
    }

    /** Taps the blocked item's row, which slides open to show its buttons. */
    private static ContactViewHolder open(ContactsListFragment list, Object item) throws InterruptedException {
        ContactViewHolder row = (ContactViewHolder) shown(list, item).getTag();
        AppStart.tap(row.frontLayer);
        assertTrue(ContactsHome.await(() -> row.backLayer.isShown() && row.frontLayer.getX() < 0 && !row.q));
        return row;
    }

    /** A finger's swipe to the right across most of the view, through its window. */
    private static void swipe(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float[] xs = {0.1f, 0.2f, 0.5f, 0.9f, 0.9f};
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, action, at[0] + view.getWidth() * xs[i], y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Adds the username through the top row's Add user, with a finger's taps. */
    private static void addByUsername(ContactsListFragment list, String username) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        AppStart.tap(list.listView.getChildAt(0).findViewById(R.id.add_user_btn));
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != before));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edittext)).setText(username);
        AppStart.tap(ask.findViewById(R.id.btn));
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
        AppStart.tap(((ContactViewHolder) shown(list, band).getTag()).fullNameView);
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

        ContactViewHolder row = open(list, carol);
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> ShadowDialog.getLatestDialog() != null));
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_one));
        assertTrue(ContactsHome.await(() -> row.frontLayer.getX() == 0 && !row.q));
        // the closed row's buttons, still shown beyond its right edge, leave the next tap to the list
        open(list, carol);
    }

    @Test
    public void hiddenRowButtonsTakeNoTaps() throws Exception {
        Contact2 bob = other("+447700900611", "bobby611");
        HomeScreen home = ContactsHome.open("+447700900612", "tapper");
        ContactsListFragment list = openList(home);
        ContactViewHolder row = (ContactViewHolder) shown(list, bob).getTag();
        assertFalse(row.backLayer.isShown());

        // a tap where the row's Block button lies picks the contact
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> home.contactsListFragment == null));
        assertEquals(0, blockedOnServer().size());
    }

    @Test
    public void aSwipeDismissesTheRowUnderTheFinger() throws Exception {
        Contact2 alice = ContactsHome.contact("recent-8", "alice");
        ContactsHome.contact("recent-9", "bobby95");
        HomeScreen home = ContactsHome.open("+447700900613", "swiper");
        ContactsListFragment list = openList(home);

        swipe(shown(list, alice));
        assertTrue(ContactsHome.await(() -> !rows(list).contains("alice")));
        assertTrue(rows(list), rows(list).matches(".*Recent\\|.*bobby95\\|.*"));
    }

    @Test
    public void anUnblockOutlastsARestart() throws Exception {
        Contact2 carol = other("+447700900614", "carol614");
        HomeScreen home = ContactsHome.open("+447700900615", "forgiver");
        StubBackend.Result<DataResponse> blocked = new StubBackend.Result<>();
        new BlockUserRequest(blocked, carol.getPath());
        StubBackend.assertSuccess(blocked.get());
        carol.setBlocked(true);
        ContactRepository.getInstance().saveContact(carol);
        ContactsListFragment list = openList(home);

        ContactViewHolder row = open(list, carol);
        assertEquals(list.getString(R.string.contacts_screen_btn_unblock), row.rightButton.getText().toString());
        AppStart.tap(row.rightButton);
        assertTrue(ContactsHome.await(() -> !rows(list).contains("Blocked")));
        assertEquals(0, blockedOnServer().size());

        ContactsListFragment again = openList(ContactsHome.restart());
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
        assertTrue(ContactsHome.await(() -> again.contactsListView.contactView(find("keeper616")) != null));
    }

    @Test
    public void theSignedInUserIsNeitherListedNorAddedToTheWidget() throws Exception {
        HomeScreen home = ContactsHome.open("+447700900618", "myself618");
        ContactsHome.contact("recent-11", "alice");
        ContactsListFragment list = openList(home);
        assertFalse(rows(list), rows(list).contains("myself618"));

        addByUsername(list, "myself618");
        assertTrue(ContactsHome.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(null, home.contactsListView.contactView(ContactRepository.getInstance().getSelfContact()));
        assertFalse(ContactRepository.getInstance().getContacts().contains(ContactRepository.getInstance().getSelfContact()));
    }
}
