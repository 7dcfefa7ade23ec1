/*
 * End-to-end Robolectric tests of the group screens against StubBackend: creating a group from the
 * contacts list, editing it as owner, leaving it as a member and deleting it. Users are registered
 * on the stub server and the signed-in user is chosen with login. home() then opens HomeScreen,
 * and helpers reach each fragment by real taps, waiting with await while the main looper runs.
 * fetch reads the server's view of a group, often as a different user. The static running
 * controller links home() to restart(), which tears the screen down and starts again on stored
 * data with fresh singletons.
 */
package com.dravano.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dravano.ui.contactsListScreen.ContactsHome.await;
import static com.dravano.ui.contactsListScreen.ContactsHome.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.BlockUserRequest;
import com.dravano.api.request.CreateGroupRequest;
import com.dravano.api.request.GetGroupRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.api.request.StubBackend.Result;
import com.dravano.net.response.FeedResponse;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.widget.ProfileScreenMainView;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.RepositoryReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupScreensTest {

    static {
        // Calls baseUrl on the stub server once, when the class loads, before any @Before method
        // or test runs.
        StubBackend.SERVER.baseUrl();
    }

    @Before
    public void reset() throws Exception {
        // Clears the repository and the AppSessionPrefs singleton so each test, and each restart,
        // begins from what is stored.
        RepositoryReset.reset();
        Field prefs = AppSessionPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Registers a back-facing camera at index 0 for code that looks one up.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens HomeScreen for the signed-in user, with the users as saved contacts. */
    private static HomeScreen home(String username, Message3... contacts) throws Exception {
        AppSessionPrefs prefs = AppSessionPrefs.getInstance();
        prefs.incrementEntranceCounter();
        prefs.markTutorialCompleted();
        // the phone book was read on an earlier start, so the screen fetches the groups
        prefs.setFirstLaunchOfContactsFinished(true);
        ContactRepository repository = ContactRepository.getInstance();
        // The self contact is read, given the username and saved back, so the stored self row
        // carries the signed-in username.
        Contact2 self = repository.getSelfContact();
        self.setUsername(username);
        repository.setSelfContact(self);
        for (Message3 contact : contacts) {
            // each user signed in on their own install, whose self row this is not
            ((Contact2) contact).setId(null);
            ((Contact2) contact).setSaved(true);
            ((Contact2) contact).setSavedAt(System.currentTimeMillis());
            repository.saveContact((Contact2) contact);
        }
        // windowFocusChanged(true) gives the activity window focus as a real start would; the
        // controller is kept in running so restart() can tear it down.
        running = Robolectric.buildActivity(HomeScreen.class).setup().windowFocusChanged(true);
        HomeScreen home = running.get();
        assertTrue(await(() -> home.contactsListView != null));
        return home;
    }

    /** The HomeScreen the last home() opened. */
    private static ActivityController<HomeScreen> running;

    /** The app started again on what it stored: the screen goes, the singletons start fresh. */
    private HomeScreen restart(String username) throws Exception {
        // Takes the old activity through its full teardown before reset(). The database is not
        // deleted, so stored rows carry over into the new screen.
        running.pause().stop().destroy();
        reset();
        return home(username);
    }

    /** The contacts list, opened from HomeScreen's search button and laid out. */
    private static ListView list(HomeScreen home) throws Exception {
        press(home.findViewById(R.id.search_view));
        shown(home, com.dravano.ui.contactsListScreen.ContactsListFragment.class);
        // Waits until the list exists and has laid out at least two rows.
        assertTrue(await(() -> home.findViewById(R.id.contacts_list) != null
                && ((ListView) home.findViewById(R.id.contacts_list)).getChildCount() > 1));
        return home.findViewById(R.id.contacts_list);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(HomeScreen home, Class<T> type) throws Exception {
        final Fragment[] found = new Fragment[1];
        // Polls until a fragment of the type is resumed; if several are, the last in the manager's
        // order wins, and the type's simple name is the failure message.
        assertTrue(type.getSimpleName(), await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }));
        return (T) found[0];
    }

    private static Uri picture() throws Exception {
        File picture = File.createTempFile("pick", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // An 800 by 600 bitmap compressed as PNG at quality 100 gives a real image file to
            // hand back as a picker result.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(picture);
    }

    /** The group as the signed-in user gets it from the server, waited for with the main looper running. */
    private static Group fetch(String id) throws Exception {
        AtomicReference<FeedResponse> got = new AtomicReference<>();
        // The request reports through the callback, and the group is read from the response's
        // item.
        new GetGroupRequest(got::set, id);
        assertTrue(await(() -> got.get() != null));
        return (Group) got.get().item;
    }

    /** The one group this user holds. */
    private static Group created() {
        Group group = null;
        // Scans every recent item and keeps the last group found, or null if there is none.
        for (Media item : ContactRepository.getInstance().getRecentItems()) {
            if (item instanceof Group) {
                group = (Group) item;
            }
        }
        return group;
    }

    /** From the contacts list's add-group button, names the new group. */
    private static CreateGroupFragment createGroup(HomeScreen home, String name) throws Exception {
        list(home);
        assertTrue(await(() -> home.findViewById(R.id.add_group_btn) != null));
        press(home.findViewById(R.id.add_group_btn));
        CreateGroupFragment create = shown(home, CreateGroupFragment.class);
        ((EditText) create.profileView.getChildAt(1)).setText(name);
        // The profile view's second child is the name field; the next button is awaited until it
        // becomes enabled.
        assertTrue(await(() -> create.nextButton.isEnabled()));
        return create;
    }

    /** Taps the contact's row in the members list. */
    private static void pick(AddMembersFragment members, Message3 contact) {
        ListView list = members.getView().findViewById(R.id.contacts_list);
        // The row index is the contact's place among the visible contacts; a contact that is not
        // shown gives -1, and the calls below fail.
        int row = members.contactsAdapter.visibleContacts.indexOf(contact);
        // A row view is built fresh from the adapter and passed to performItemClick, so no
        // scrolling is needed.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    /** A finger drags the list up until the view in it is shown, and taps it. */
    private static void scrollAndPress(ListView list, View view) throws Exception {
        int[] at = new int[2];
        // Makes up to ten swipes, stopping as soon as the view is shown.
        for (int i = 0; i < 10 && !view.isShown(); i++) {
            list.getLocationInWindow(at);
            long down = SystemClock.uptimeMillis();
            for (int step = 0; step <= 10; step++) {
                // Each swipe sends eleven events, 20 ms apart: down at step 0, up at step 10, and
                // moves in between.
                int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // The finger starts at 90% of the list's height and rises 8% per step, ending at
                // 0.9 - 10 * 0.08 = 0.1. The points are in window coordinates from
                // getLocationInWindow, which is why they go to the root view.
                MotionEvent event = MotionEvent.obtain(down, down + step * 20, action,
                        at[0] + list.getWidth() / 2f, at[1] + list.getHeight() * (0.9f - step * 0.08f), 0);
                list.getRootView().dispatchTouchEvent(event);
                event.recycle();
            }
            // Half a second on the main looper lets the scroll settle before the view is checked
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // press asserts that the view is shown, so the test fails here if ten swipes did not
        // reveal it.
        press(view);
    }

    /** Opens the contacts list and the info screen of the first group in it. */
    private static EditGroupFragment info(HomeScreen home) throws Exception {
        // The empty name is contained in every row's text, so any group row with an info button
        // matches.
        return info(home, "");
    }

    /** Opens the contacts list and the info screen of the first group shown with that name. */
    private static EditGroupFragment info(HomeScreen home, String name) throws Exception {
        ListView list = list(home);
        View[] info = new View[1];
        assertTrue(await(() -> {
            // Walks from the last child to the first, overwriting the result on each match, so the
            // topmost matching row's info button is the one kept.
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                View button = list.getChildAt(i).findViewById(R.id.i_img);
                info[0] = button != null && texts(list.getChildAt(i)).contains(name) ? button : info[0];
            }
            return info[0] != null;
        }));
        press(info[0]);
        return shown(home, EditGroupFragment.class);
    }

    /** A finger's tap on the shown view, and the click it posts. */
    private static void press(View view) throws Exception {
        // Waits until the view is shown and laid out with a width before tapping it.
        assertTrue(await(() -> view.isShown() && view.getWidth() > 0));
        AppStart.tap(view);
        // Half a second on the main looper lets the posted click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the button of the dialog on top. */
    private static void answer(int button) throws Exception {
        press(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Signs in the three users, the first as owner of their group "Crew", from other devices: the
     * app's own store starts empty after.
     */
    private static String crew(String... telephones) throws Exception {
        // substring(10) keeps the characters after the tenth: "+447700900631" gives "631", so the
        // name becomes "bob631".
        Message3 bob = StubBackend.user(telephones[1], "bob" + telephones[1].substring(10));
        Message3 cid = StubBackend.user(telephones[2], "cid" + telephones[2].substring(10));
        // ann is registered last, just before the group request is made.
        StubBackend.user(telephones[0], "ann" + telephones[0].substring(10));
        Result<FeedResponse> created = new Result<>();
        new CreateGroupRequest(created, "Crew", Arrays.asList(bob, cid), null);
        // The created group's path is the id that the tests later fetch by.
        String id = created.get().item.getPath();
        // Emptying the store afterwards means the app learns of the group only from the server.
        freshStore();
        return id;
    }

    /** The app's own store, emptied. */
    private static void freshStore() throws Exception {
        RepositoryReset.reset();
        // Beyond the in-memory reset, the database file itself is deleted.
        RuntimeEnvironment.getApplication().deleteDatabase("mirage_db");
    }

    /** The member row of the info screen, as the list shows it. */
    private static View row(EditGroupFragment edit, String username) throws Exception {
        ListView list = edit.getView().findViewById(R.id.contacts_list);
        final View[] found = new View[1];
        assertTrue(username, await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object tag = list.getChildAt(i).getTag();
                // Searches only rows laid out as children, matching the username held in each
                // row's view holder.
                if (tag instanceof GroupMemberViewHolder && username.equals(((GroupMemberViewHolder) tag).member.getUsername())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    @Test
    public void membersPromptToUnblockStopAtTheLimitAndDropThoseTheServerRefuses() throws Exception {
        Message3 bob = StubBackend.user("+447700900641", "bob641");
        Message3 cid = StubBackend.user("+447700900642", "cid642");
        Message3 dan = StubBackend.user("+447700900643", "dan643");
        Message3 ann = StubBackend.user("+447700900640", "ann640");
        // Signed in as cid, the block on ann is sent to the server; this is why the server later
        // refuses cid in ann's group.
        StubBackend.login("+447700900642");
        Result<BaseResult> blocked = new Result<>();
        new BlockUserRequest(blocked, ann.getUserId());
        blocked.get();
        StubBackend.login("+447700900640");
        ((Contact2) bob).setBlocked(true);
        // bob is marked blocked locally before being saved, so picking him first asks to unblock.
        HomeScreen home = home("ann640", bob, cid, dan);
        createGroup(home, "Crew").nextButton.performClick();
        AddMembersFragment members = shown(home, AddMembersFragment.class);
        int limit = GroupMemberValidator.maxMembers;
        // The limit is lowered here and restored in finally, so other tests keep the default.
        GroupMemberValidator.maxMembers = 3;
        try {
            pick(members, bob);
            // The prompt's second button accepts the unblock, after which bob is selected.
            answer(R.id.btn_two);
            assertTrue(await(() -> members.selectedContacts.contains(bob)));
            pick(members, cid);
            pick(members, dan);
            // With bob and cid picked the title already reads 3/3, so dan's pick is refused and
            // two stay selected.
            assertEquals("3/3", members.titleView.getText().toString());
            assertEquals(Arrays.asList(bob, cid), members.selectedContacts);
        } finally {
            GroupMemberValidator.maxMembers = limit;
        }

        // Submitting sends the members; the server refuses cid, and a dialog names him.
        members.getView().findViewById(android.R.id.button1).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content)).getText().toString().contains("cid642")));
        answer(R.id.btn_one);
        // Dismissing that dialog leaves only the accepted member selected, with the screen still
        // open.
        assertEquals(Arrays.asList(bob), members.selectedContacts);
        assertTrue(members.isAdded());
    }

    @Test
    public void ownerRenamesChangesPhotoAddsAndRemovesMembersThenSaves() throws Exception {
        // dan is registered before the crew is made, so he exists on the server but is not in the
        // group.
        Message3 dan = StubBackend.user("+447700900633", "dan633");
        String id = crew("+447700900630", "+447700900631", "+447700900632");
        StubBackend.login("+447700900630");
        ((Contact2) dan).setId(null);
        // ann's screen opens with dan as her only saved contact.
        HomeScreen home = home("ann630", dan);
        EditGroupFragment edit = info(home);

        ((EditText) edit.profileView.getChildAt(1)).setText("Squad");
        // The profile view's first child is the photo; tapping it starts a picker for a result,
        // which is answered with the temporary PNG.
        edit.profileView.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        assertTrue(await(() -> edit.profileView.isPhotoChanged()));

        edit.getView().findViewById(R.id.add_members).performClick();
        AddMembersFragment add = shown(home, AddMembersFragment.class);
        pick(add, dan);
        add.getView().findViewById(android.R.id.button1).performClick();
        // Confirming returns to the info screen with four members, dan included.
        assertTrue(await(() -> !add.isAdded() && edit.members.size() == 4));

        ((GroupMemberViewHolder) row(edit, "cid632").getTag()).removeButton.performClick();
        // Removing cid's row drops the count to three straight away, before anything is saved.
        assertEquals(3, edit.members.size());
        // The save button sends the name, photo and members, then closes the screen.
        edit.getView().findViewById(android.R.id.button1).performClick();
        assertTrue(await(() -> !edit.isAdded()));

        StubBackend.login("+447700900631");
        // The group is read as bob, who is still a member.
        Group group = fetch(id);
        assertEquals("Squad", group.getTitle());
        // The photo URL points at the stub server, so the picked image was uploaded there.
        assertTrue(group.getUrl().startsWith(StubBackend.SERVER.baseUrl()));
        List<String> names = new ArrayList<>();
        for (Message3 member : group.getMessages()) {
            names.add(member.getUsername());
        }
        // Sorted so the check does not depend on the order in which the server returns members.
        Collections.sort(names);
        assertEquals(Arrays.asList("ann630", "bob631", "dan633"), names);
    }

    @Test
    public void memberAddsAnotherMemberToContactsAndLeaves() throws Exception {
        String id = crew("+447700900620", "+447700900621", "+447700900622");
        // a second group of ann's with bob, which stays
        Message3 bob = StubBackend.user("+447700900621", "bob621");
        // Signed in as ann again, she makes a group "Band" whose only other member is bob.
        StubBackend.login("+447700900620");
        Result<FeedResponse> band = new Result<>();
        new CreateGroupRequest(band, "Band", Arrays.asList(bob), null);
        band.get();
        freshStore();
        StubBackend.login("+447700900621");
        // bob's screen opens with no saved contacts.
        HomeScreen home = home("bob621");
        // the banners telling of the new groups (one per app, on the first HomeScreen started)
        // cover the top bar until they go
        TextView banner = home.findViewById(R.id.system_message_text);
        // With no banner view the check passes; otherwise it waits for the Band message, then for
        // the text to clear and the stored system messages to empty.
        assertTrue(banner == null || await(() -> banner.getText().toString().contains("Band"))
                && await(() -> banner.getText().length() == 0 && ContactRepository.getInstance().getSystemMessages().isEmpty()));
        EditGroupFragment edit = info(home, "Crew");
        ListView list = edit.getView().findViewById(R.id.contacts_list);

        View cid = row(edit, "cid622");
        // The position passed is the child's index plus the first visible position, which is its
        // place in the adapter.
        list.performItemClick(cid, list.indexOfChild(cid) + list.getFirstVisiblePosition(), 0);
        // Tapping a member's row shows a toast naming that member as added.
        assertEquals(home.getString(R.string.edit_group_user_added).replace("{username}", "cid622"), ShadowToast.getTextOfLatestToast());

        scrollAndPress(list, edit.getView().findViewById(R.id.leave_group));
        // The confirm dialog's first button accepts leaving the group.
        answer(R.id.btn_one);
        assertTrue(await(() -> !edit.isAdded()));
        // the list shows its rows again: the group left is gone, the other stays under its header
        ListView contacts = home.findViewById(R.id.contacts_list);
        String groups = home.getString(R.string.contact_screen_section_header_groups);
        // texts' output is the failure message; the groups header must be followed by "|" in that
        // output, so the section still holds something.
        assertTrue(texts(contacts), await(() -> !texts(contacts).contains("Crew") && texts(contacts).contains(groups + "|")));
        assertTrue(texts(contacts).contains("Band"));
        StubBackend.login("+447700900620");
        // Of the three people in Crew, two remain once bob has left.
        assertEquals(2, fetch(id).getMessages().size());
    }

    @Test
    public void ownerDeletesGroupAfterConfirmingAndSeesFailure() throws Exception {
        String id = crew("+447700900610", "+447700900611", "+447700900612");
        StubBackend.login("+447700900610");
        // The first start only fetches and stores the groups.
        home("ann610");
        // the first start fetches and stores the groups, the next shows them in the widget
        assertTrue(await(() -> AppSessionPrefs.getInstance().wereGroupsFetched()));
        HomeScreen home = restart("ann610");
        Group group = ContactRepository.getInstance().findGroupByMirageId(id);
        assertTrue(home.contactsListView.contactView(group) != null);
        EditGroupFragment edit = info(home);
        View delete = edit.getView().findViewById(R.id.delete_group);
        ListView members = edit.getView().findViewById(R.id.contacts_list);

        scrollAndPress(members, delete);
        // The second button cancels, so the screen stays open and the group remains stored.
        answer(R.id.btn_two);
        assertTrue(edit.isAdded());
        assertTrue(ContactRepository.getInstance().findGroupByMirageId(id) != null);

        // With bob as the backend's signed-in user, the confirmed delete is sent as a non-owner
        // and fails.
        StubBackend.login("+447700900611");
        scrollAndPress(members, delete);
        answer(R.id.btn_one);
        assertTrue(await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content) != null
                && home.getString(R.string.contacts_screen_delete_group_failed_msg).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btns_content)).getText().toString())));
        // Dismisses the failure dialog, leaving the info screen open for the next attempt.
        answer(R.id.btn_one);

        // Back as ann, the owner, the delete succeeds and the screen closes.
        StubBackend.login("+447700900610");
        scrollAndPress(members, delete);
        answer(R.id.btn_one);
        assertTrue(await(() -> !edit.isAdded()));
        assertTrue(await(() -> home.contactsListView.contactView(group) == null));
        assertFalse(texts(home.findViewById(R.id.contacts_list)).contains("Crew"));

        // After a restart on stored data, the group is still absent from both the list and the
        // widget.
        HomeScreen again = restart("ann610");
        assertFalse(texts(list(again)).contains("Crew"));
        assertTrue(again.contactsListView.contactView(ContactRepository.getInstance().findGroupByMirageId(id)) == null);
        StubBackend.login("+447700900611");
        // The server still returns the group to a member, marked as hidden.
        assertTrue(fetch(id).isHidden());
    }

    @Test
    public void createFromContactsListWithNamePhotoAndMembers() throws Exception {
        Message3 bob = StubBackend.user("+447700900601", "bob601");
        Message3 cid = StubBackend.user("+447700900602", "cid602");
        StubBackend.user("+447700900600", "ann600");
        ((Contact2) bob).setId(null);
        ((Contact2) cid).setId(null);
        // ann's screen opens with bob and cid as saved contacts, their ids cleared as in home().
        HomeScreen home = home("ann600", bob, cid);

        CreateGroupFragment create = createGroup(home, "Crew");
        ProfileScreenMainView profile = create.profileView;
        profile.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        assertTrue(await(() -> profile.isPhotoChanged()));
        // After the photo is picked, the next button leads to the members screen.
        press(create.nextButton);

        AddMembersFragment members = shown(home, AddMembersFragment.class);
        pick(members, bob);
        // Typing "cid" opens the completion popup; choosing its first entry adds cid alongside
        // bob.
        members.searchField.append("cid");
        assertTrue(await(() -> members.searchField.isPopupShowing()));
        members.searchField.setListSelection(0);
        members.searchField.performCompletion();
        assertEquals(2, members.selectedContacts.size());
        press(members.getView().findViewById(android.R.id.button1));
        assertTrue(await(() -> !members.isAdded()));
        // created() finds the new group among the recents, and the test waits for the widget to
        // show it.
        assertTrue(await(() -> home.contactsListView.contactView(created()) != null));

        // After a restart on stored data, the first group's info screen must list both picked
        // members.
        EditGroupFragment edit = info(restart("ann600"));
        row(edit, "bob601");
        row(edit, "cid602");
        StubBackend.login("+447700900602");
        Group group = fetch(created().getPath());
        assertEquals("Crew", group.getTitle());
        // Three members: ann and the two she picked.
        assertEquals(3, group.getMessages().size());
        assertTrue(group.getUrl().startsWith(StubBackend.SERVER.baseUrl()));
    }
}
