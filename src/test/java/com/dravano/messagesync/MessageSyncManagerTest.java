/*
 * Tests what MessageSyncManager does after a push broadcast. It fetches new messages from the stub
 * backend, stores them in ContactRepository, and deletes them on the server. It reports progress
 * and counts to HomeScreen by broadcast, posts a notification, and applies group and bulk system
 * messages. Some messages are put straight onto the server with StubServer.addUser and
 * sendMessage, and one test swaps the server's /group/ handler. waitFor idles the main looper
 * between checks, so receivers and posted work run while the test waits. Each test starts with a
 * reset repository, the tutorial marked complete, and a receiver that records every HomeScreen
 * broadcast.
 */
package com.dravano.messagesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dravano.api.request.CreateGroupRequest;
import com.dravano.api.request.DeleteGroupRequest;
import com.dravano.api.request.MessagesRequest;
import com.dravano.api.request.PostParticipantsUpdateGroupRequest;
import com.dravano.api.request.PutUpdateGroupRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.api.request.StubBackend.Result;
import com.dravano.application.GlobalContext;
import com.dravano.config3.FileUtils;
import com.dravano.net.response.ContactsResponse;
import com.dravano.net.response.FeedResponse;
import com.dravano.net.response.ItemResponse;
import com.dravano.net.response.SearchResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.dravano.ui.widget.systemmessage.builder.SystemMessageFactory;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.RepositoryReset;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageSyncManagerTest {
    /**
     * Every intent received for HomeScreen.BROADCAST_ACTION, in arrival order; count() and
     * progress() read the latest matching ones.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    @Before
    public void app() throws Exception {
        // Each test opens the database of its own application.
        RepositoryReset.reset();
        AppSessionPrefs.getInstance().markTutorialCompleted();
        // Registered on each test's new application, so every test gets its own receiver.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(HomeScreen.BROADCAST_ACTION));
    }

    /**
     * An 8x8 PNG; under the class's NATIVE graphics mode the bitmap is really encoded, so this is
     * a decodable image.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Checks every 50 ms for up to 20 seconds; without idling the main looper, broadcasts and
     * posted work would not run between checks.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A push event, as the push receiver gets it. */
    static void push(String target) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to the app's own receivers. The target extra may be null, as
        // some tests send it.
        app.sendBroadcast(new Intent("com.dravano.ACTION_PUSH_EVENT").setPackage(app.getPackageName())
                .putExtra("target", target));
        // Idling here lets the push receiver run before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first recorded intent whose broadcast_action_type equals the event's name.
     */
    private Intent broadcast(UiEvent event) {
        for (Intent intent : broadcasts) {
            if (event.name().equals(intent.getStringExtra("broadcast_action_type"))) {
                return intent;
            }
        }
        return null;
    }

    private static List<String> inbox() {
        Result<SearchResponse> inbox = new Result<>();
        new MessagesRequest(inbox);
        SearchResponse answer = inbox.get();
        // A failed request gives null, which becomes an empty list so waitFor conditions can call
        // isEmpty safely.
        return answer == null ? Collections.<String>emptyList() : answer.names;
    }

    @Test
    public void pushedPhotoAndVideoAreFetchedStoredDeletedOnTheServerAndCounted() throws Exception {
        StubBackend.login("+447700900901");
        // The first element of this user's entry is used as the recipient below, and the second
        // element of ann's entry as the sender.
        String me = StubBackend.SERVER.addUser("+447700900901", "bob901")[0];
        String[] ann = StubBackend.SERVER.addUser("+447700900902", "ann902");
        String photo = StubBackend.SERVER.sendMessage(ann[1], me, "photo", png(), "hi");
        String video = StubBackend.SERVER.sendMessage(ann[1], me, "video", new byte[] {1, 2, 3}, "clip");

        push("ann902");
        // Both messages stored locally and none left in the server inbox: the sync fetched them
        // and deleted them on the server.
        waitFor(() -> ContactRepository.getInstance().getMessages().size() == 2 && inbox().isEmpty());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // the notification comes after the last message's delete is sent, so it may trail its broadcast
        waitFor(() -> count() == 2 && !shadowOf(notifications).getAllNotifications().isEmpty());

        Message2 first = ContactRepository.getInstance().findMessageByMirageId(photo);
        assertEquals("hi", first.getText());
        // Both messages are stored under the same sender.
        assertEquals(2, ContactRepository.getInstance().getMessagesForItem(first.getSender()).size());
        Message2 clip = ContactRepository.getInstance().findMessageByMirageId(video);
        // The 3-byte video is written to local storage at its full length.
        assertEquals(3, new File(FileUtils.getLocalPath(clip.getUri(), true)).length());
        // no activity is showing, so the push is told as a notification
        assertEquals("ann902", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    /** The home counter: the message count of the last new-message broadcast. */
    private int count() {
        // Each broadcast that carries the extra overwrites the count, and one without it keeps the
        // previous value. For example, extras 1, none and 2 give 2.
        int count = 0;
        for (Intent intent : broadcasts) {
            count = intent.getIntExtra(UiEvent.NEW_MESSAGE_HAS_PROCESSED.name(), count);
        }
        return count;
    }

    @Test
    public void groupAndBulkSystemMessagesAreStoredReportedAndApplied() throws Exception {
        Message3 bob = StubBackend.user("+447700900911", "bob911");
        // Registered last, so ann912 is signed in and creates the group with bob as a member.
        StubBackend.user("+447700900912", "ann912");
        Result<FeedResponse> created = new Result<>();
        new CreateGroupRequest(created, "Team", Arrays.<Message3>asList(bob), null);
        String group = created.get().item.getPath();
        StubBackend.login("+447700900911");
        final List<MediaRecord> reported = new CopyOnWriteArrayList<>();
        // Collects the system records the sync reports for bob.
        MessageSyncManager.getInstance().setMessagesCallback(reported::addAll);

        push(null);
        waitFor(() -> reported.size() == 1);
        // The record's getUrl holds its system-message type; here the type for being added to a
        // group.
        assertEquals(SystemMessageFactory.TYPE_GROUP_ADDED, reported.get(0).getUrl());
        assertEquals("Team", ContactRepository.getInstance().findGroupByMirageId(group).getTitle());
        // The factory can build a message from the reported record.
        assertNotNull(SystemMessageFactory.create(reported.get(0)));

        // The creator deletes the group, so bob's next sync receives a deletion.
        StubBackend.login("+447700900912");
        Result<StatusResponse> deleted = new Result<>();
        new DeleteGroupRequest(deleted, group);
        assertTrue(deleted.get().success);
        String token = StubBackend.login("+447700900911").accessToken;
        // Sent with bob's token as a bulk message to a recipient named Zed.
        StubBackend.SERVER.sendMessage(token, "{\"to\":\"bulk\",\"recipients\":[{\"name\":\"Zed\",\"phones\":[\"12\"]}]}",
                "photo", png(), "x");
        // Cleared so only the second sync's reports are counted.
        reported.clear();
        push(null);
        waitFor(() -> reported.size() == 2);

        assertEquals(SystemMessageFactory.TYPE_GROUP_DELETED, reported.get(0).getUrl());
        assertTrue(ContactRepository.getInstance().findGroupByMirageId(group).isDeleted());
        assertEquals(SystemMessageFactory.TYPE_BULK, reported.get(1).getUrl());
        assertTrue(SystemMessageFactory.create(reported.get(1)).getText().contains("Zed"));
        // Three system messages stored in total: the group-added one, the group-deleted one and
        // the bulk one.
        assertEquals(3, ContactRepository.getInstance().getSystemMessages().size());
        // The sync also removed these messages from the server inbox.
        assertTrue(inbox().isEmpty());
    }

    @Test
    public void aGroupThatCannotBeFetchedStillEndsTheSync() throws Exception {
        Message3 bob = StubBackend.user("+447700900951", "bob951");
        StubBackend.user("+447700900952", "ann952");
        Result<FeedResponse> created = new Result<>();
        new CreateGroupRequest(created, "Team", Arrays.<Message3>asList(bob), null);
        assertNotNull(created.get().item);
        StubBackend.login("+447700900951");
        final List<MediaRecord> reported = new CopyOnWriteArrayList<>();
        MessageSyncManager.getInstance().setMessagesCallback(reported::addAll);
        // the messages list comes through; the group's fetch gets a broken page
        HttpServer http = ReflectionHelpers.getField(StubBackend.SERVER, "http");
        // The HttpServer routes each request to the context with the longest matching path prefix,
        // so only group fetches reach this handler.
        http.createContext("/group/", exchange -> {
            byte[] body = "<html>down</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body: the request succeeds, but the content is not a group.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            push(null);
            waitFor(() -> reported.size() == 1);
        } finally {
            // Removed in finally so later tests reach the real group handler again.
            http.removeContext("/group/");
        }
        // The group-added record is still reported even though the group itself could not be read.
        assertEquals(SystemMessageFactory.TYPE_GROUP_ADDED, reported.get(0).getUrl());
    }

    /**
     * Runs the owner's request as on the owner's device: the app's store, which is the member's,
     * is put back as it was after.
     */
    private static void byOwner(String telephone, Runnable request) throws Exception {
        // Reset first so the member's database file is closed before its bytes are copied.
        RepositoryReset.reset();
        File database = RuntimeEnvironment.getApplication().getDatabasePath("mirage_db");
        byte[] kept = Files.readAllBytes(database.toPath());
        StubBackend.login(telephone);
        request.run();
        // Resetting again before the kept bytes are written back means the repository is not
        // holding the database while its file is replaced.
        RepositoryReset.reset();
        Files.write(database.toPath(), kept);
    }

    /** Signs the member in and syncs on a push: the member's group as the sync leaves it. */
    private static Group syncedAs(String telephone, String id) throws Exception {
        // Signs the member in, pushes, and waits for any reported record; the group is then read
        // from the member's restored store.
        StubBackend.login(telephone);
        final List<MediaRecord> reported = new CopyOnWriteArrayList<>();
        MessageSyncManager.getInstance().setMessagesCallback(reported::addAll);
        push(null);
        waitFor(() -> !reported.isEmpty());
        return ContactRepository.getInstance().findGroupByMirageId(id);
    }

    /**
     * Sorted usernames, so the comparisons do not depend on member order.
     */
    private static List<String> names(Group group) {
        List<String> names = new ArrayList<>();
        for (Message3 member : group.getMessages()) {
            names.add(member.getUsername());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void memberSeesTheOwnersRenameMembersAndDeleteThroughSync() throws Exception {
        Message3 bob = StubBackend.user("+447700900931", "bob931");
        Message3 cid = StubBackend.user("+447700900932", "cid932");
        StubBackend.user("+447700900930", "ann930");
        Result<FeedResponse> created = new Result<>();
        new CreateGroupRequest(created, "Team", Arrays.<Message3>asList(bob), null);
        String id = created.get().item.getPath();
        // After the first sync, the member sees the creator and itself.
        assertEquals(Arrays.asList("ann930", "bob931"), names(syncedAs("+447700900931", id)));

        Result<ItemResponse> renamed = new Result<>();
        // The rename runs as ann930; afterwards the member's store is back as it was before.
        byOwner("+447700900930", () -> {
            new PutUpdateGroupRequest(renamed, id, "Crew", null);
            renamed.get();
        });
        assertEquals("Crew", syncedAs("+447700900931", id).getTitle());

        Result<ContactsResponse> members = new Result<>();
        byOwner("+447700900930", () -> {
            new PostParticipantsUpdateGroupRequest(members, id, Arrays.asList(bob, cid));
            members.get();
        });
        Group group = syncedAs("+447700900931", id);
        assertEquals("Crew", group.getTitle());
        // cid932 now appears alongside the earlier members, and the earlier rename is kept.
        assertEquals(Arrays.asList("ann930", "bob931", "cid932"), names(group));

        Result<StatusResponse> deleted = new Result<>();
        byOwner("+447700900930", () -> {
            new DeleteGroupRequest(deleted, id);
            assertTrue(deleted.get().success);
        });
        assertTrue(syncedAs("+447700900931", id).isDeleted());
    }

    @Test
    public void undecodablePhotoAndEmptyVideoAreKeptOnTheServerAndAFailedAnswerStillEndsTheSync() throws Exception {
        StubBackend.login("+447700900921");
        String me = StubBackend.SERVER.addUser("+447700900921", "bob921")[0];
        String[] ann = StubBackend.SERVER.addUser("+447700900922", "ann922");
        // Three bytes that do not decode as an image.
        String broken = StubBackend.SERVER.sendMessage(ann[1], me, "photo", new byte[] {1, 2, 3}, "?");
        // a video whose media comes back empty: MediaProcessor can't fetch it
        String empty = StubBackend.SERVER.sendMessage(ann[1], me, "video", new byte[0], "clip");

        push("ann922");
        // each failure ends the batch: the photo's and then the video's, the last one
        waitFor(() -> broadcasts.stream().filter(i -> Boolean.FALSE.equals(progress(Collections.singletonList(i)))).count() == 2);
        // Neither failed message was stored locally.
        assertTrue(ContactRepository.getInstance().getMessages().isEmpty());
        // Both messages remain on the server, in the order they were sent.
        assertEquals(Arrays.asList(broken, empty), inbox());

        // The real token is kept, and "expired" is set so the next sync's requests fail at the
        // server.
        String token = AppSessionPrefs.getInstance().getAccessToken();
        AppSessionPrefs.getInstance().setAccessToken("expired");
        // Cleared so the wait below reads only this round's broadcasts.
        broadcasts.clear();
        push("ann922");
        // Waits until the throttler no longer counts a poll as running; the failed answer still
        // ended the sync.
        waitFor(() -> !polling());
        // Restoring the token lets the next push succeed, which shows the throttler accepts new
        // polls after the failure.
        AppSessionPrefs.getInstance().setAccessToken(token);
        String photo = StubBackend.SERVER.sendMessage(ann[1], me, "photo", png(), "ok");
        push("ann922");
        waitFor(() -> ContactRepository.getInstance().findMessageByMirageId(photo) != null);
    }

    /** Whether the sync's throttler still counts a poll as running. */
    private static boolean polling() {
        try {
            // Reads the private "running" flag on the manager's throttler through reflection.
            Field running = Throttler.class.getDeclaredField("running");
            running.setAccessible(true);
            return running.getBoolean(MessageSyncManager.getInstance().throttler);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The "progressing" extra of the last progress broadcast, or null before any. */
    private static Boolean progress(List<Intent> broadcasts) {
        // Stays null unless a GET_MESSAGES_PROCESS broadcast is found. A matching intent without
        // the extra counts as true. When called with a one-intent list, as in the wait above, this
        // tells whether that single intent reported false.
        Boolean progressing = null;
        for (Intent intent : broadcasts) {
            if (UiEvent.GET_MESSAGES_PROCESS.name().equals(intent.getStringExtra("broadcast_action_type"))) {
                progressing = intent.getBooleanExtra("progressing", true);
            }
        }
        return progressing;
    }
}
