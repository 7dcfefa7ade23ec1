/*
 * Drives the home screen end to end against the stub backend: each test signs a user in, queues
 * messages for them on the stub server, builds HomeScreen, waits for its unread counter, then
 * opens either the ConsumptionFragment queue with a tap on the counter or the all-messages grid
 * with a held press, and works them with synthesized touches. With the choreographer paused, the
 * tests move the main looper clock themselves and call frame inside Screens.await so the sliding
 * layout scrolls as if frames were drawn. Downloaded clips are registered with ShadowMediaPlayer
 * so the player can prepare them, and a dismissed screen leaves its messages consumed.
 */
package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.config3.FileUtils;
import com.dravano.messagesync.MessageSyncManager;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MediaType;
import com.priberio.mirage.data.Message2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsumptionFragmentTest {

    @Before
    public void reset() throws Exception {
        Screens.reset();
        // frames come as the clock moves, not as fast as animations ask for them
        ShadowChoreographer.setPaused(true);
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 8 by 8 bitmap as PNG so photo and text messages carry real image bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Signs in as a user whose tutorial is done; returns the user's id. */
    static String signIn(String telephone, String username) {
        StubBackend.user(telephone, username);
        ContactRepository repository = ContactRepository.getInstance();
        // The stored self contact gets the same username the stub knows, then is saved back.
        Contact2 self = repository.getSelfContact();
        self.setUsername(username);
        repository.setSelfContact(self);
        AppSessionPrefs prefs = AppSessionPrefs.getInstance();
        prefs.incrementEntranceCounter();
        prefs.markTutorialCompleted();
        // Element 0 of addUser's result is what the tests pass as the second argument of
        // sendMessage; the sending user goes first as element 1.
        return StubBackend.SERVER.addUser(telephone, username)[0];
    }

    static String counter(HomeScreen home) {
        // The count is the first child's text; it is an empty string when nothing is queued, as
        // the first test checks after consuming everything.
        CounterMessagesView counter = home.contactsListView.getCounterView();
        return ((TextView) counter.getChildAt(0)).getText().toString();
    }

    /** Opens the queue from the counter, with the phone's sound up so no low-volume warning comes first. */
    static ConsumptionFragment openQueue(HomeScreen home) throws InterruptedException {
        AudioManager audio = home.getSystemService(AudioManager.class);
        // Flag 0 sets the music stream to its maximum without showing any volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        tap(home.contactsListView.getCounterView());
        assertTrue(Screens.await(() -> home.chatFragment != null && home.chatFragment.isResumed()));
        return home.chatFragment;
    }

    /** A finger's tap: down and up at once. */
    static void tap(View view) {
        // Down and up share one timestamp, a zero-length press, so unlike the 600 ms hold in the
        // grid test it opens the queue.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void counterPlaysTheQueueSwipesToTheNextAndBackDismissesAndConsumesIt() throws Exception {
        String me = signIn("+447700900931", "bob931");
        String[] ann = StubBackend.SERVER.addUser("+447700900932", "ann932");
        // Two messages from ann: a photo with text first and a text message second, so the counter
        // reads 2.
        StubBackend.SERVER.sendMessage(ann[1], me, "photo", png(), "first");
        StubBackend.SERVER.sendMessage(ann[1], me, "text", png(), "second");

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(Screens.await(() -> "2".equals(counter(home))));
        // a voice clip comes third, so it plays on the first page again
        StubBackend.SERVER.sendMessage(ann[1], me, "videotext", new byte[] {1, 2, 3}, null);
        // Pulls the third message from the server while the home screen is up; the counter then
        // reads 3.
        MessageSyncManager.getInstance().fetchMessages();
        assertTrue(Screens.await(() -> "3".equals(counter(home))));
        // Index 2 is the third message, the voice clip; its downloaded file is registered as 4000
        // ms long with no preparation delay.
        String voice = FileUtils.getLocalPath(ContactRepository.getInstance().getMessages().get(2).getUri(), true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ConsumptionFragment fragment = openQueue(home);
        Message2 first = fragment.getCurrentItem();
        View card = ((ViewSwitcher) fragment.getView()).getCurrentView();
        // Kept to read panelState after the short swipe.
        ConsumptionSlidingLayout layout = (ConsumptionSlidingLayout) card.findViewById(R.id.consumption_sliding_layout);
        // the card has slid in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // let go less than half way, it springs back with the sender's picture still shown
        swipe(fragment.getView(), -0.3f, 0f);
        // frame comes first in each poll so the layout scrolls a step before its state is read.
        assertTrue(Screens.await(() -> frame(fragment) && layout.panelState == PanelState.EXPANDED));
        assertTrue(fragment.getCurrentItem() == first && card.findViewById(R.id.userpic).isShown());
        // 0.8 of the width to the left goes past half way, so the card leaves and the next message
        // shows.
        swipe(fragment.getView(), -0.8f, 0f);
        assertTrue(Screens.await(() -> frame(fragment) && fragment.getCurrentItem() != first));
        // Compared as sets, so the check does not depend on which of the two came first.
        assertEquals(new HashSet<>(Arrays.asList("first", "second")),
                new HashSet<>(Arrays.asList(first.getText(), fragment.getCurrentItem().getText())));
        assertEquals(fragment.getCurrentItem().getText(), text(fragment));
        swipe(fragment.getView(), -0.8f, 0f);
        // The third swipe reaches the voice clip, which shows the sender's picture and the
        // progress spinner.
        assertTrue(Screens.await(() -> frame(fragment) && fragment.getCurrentItem().getType() == MediaType.VOICE
                && card.findViewById(R.id.userpic).isShown() && card.findViewById(R.id.pw_spinner).isShown()));

        // Back dismisses the queue; the repository ends empty and the counter text goes blank.
        home.onBackPressed();
        assertTrue(Screens.await(() -> frame(fragment) && !fragment.isAdded()));
        assertTrue(ContactRepository.getInstance().getMessages().isEmpty());
        assertEquals("", counter(home));
    }

    @Test
    public void heldCounterOpensTheConversationsATapPlaysOneAndTheBinDeletesOne() throws Exception {
        String me = signIn("+447700900941", "bob941");
        String[] ann = StubBackend.SERVER.addUser("+447700900942", "ann942");
        String[] cid = StubBackend.SERVER.addUser("+447700900943", "cid943");
        // Two messages from ann and one from cid, so the grid shows two conversations and ann's
        // badge reads 2.
        StubBackend.SERVER.sendMessage(ann[1], me, "text", png(), "one");
        StubBackend.SERVER.sendMessage(ann[1], me, "text", png(), "two");
        StubBackend.SERVER.sendMessage(cid[1], me, "text", png(), "three");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(Screens.await(() -> "3".equals(counter(home))));

        View counter = home.contactsListView.getCounterView();
        // Down, 600 ms of looper time held, then up: a press long enough to open the grid of
        // conversations rather than the queue.
        counter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        counter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(Screens.await(() -> home.allMessagesView != null && home.allMessagesView.isDisplayed()
                && conversation(home, "ann942") != null && conversation(home, "cid943") != null));
        assertEquals("2", ((TextView) conversation(home, "ann942").findViewById(R.id.messages_counter)).getText().toString());

        // the grid has been laid out and revealed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // a drag straight sideways: the conversation follows the finger, and springs back on release
        View item = conversation(home, "ann942");
        float placed = item.getX();
        long down = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten moves of 12 px each along x with y fixed: the finger ends at 10 + 12 × 10 = 130, and
        // the item must have followed by more than 50 px.
        for (int i = 1; i <= 10; i++) {
            item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10 + 12 * i, 10, 0));
        }
        assertTrue(item.getX() > placed + 50);
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 130, 10, 0));
        // 600 ms lets the spring-back finish, so drag below starts from the item's resting place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The grid is child 0 of allMessagesView, as conversation reads it, and the bin is child
        // 1.
        View bin = ((ViewGroup) home.allMessagesView).getChildAt(1);
        drag(conversation(home, "ann942"), bin);
        // Dropping ann's conversation on the bin deletes both her messages, leaving only cid's.
        assertTrue(Screens.await(() -> ContactRepository.getInstance().getMessages().size() == 1));
        assertEquals("three", ContactRepository.getInstance().getMessages().get(0).getText());

        // A plain tap on cid's item opens the queue at that conversation's message.
        tap(conversation(home, "cid943"));
        assertTrue(Screens.await(() -> home.chatFragment != null && home.chatFragment.isResumed()));
        assertEquals("three", home.chatFragment.getCurrentItem().getText());
    }

    @Test
    public void videoPlaysWithItsWheelAndASwipeDownDismissesIt() throws Exception {
        String me = signIn("+447700900961", "bob961");
        String[] ann = StubBackend.SERVER.addUser("+447700900962", "ann962");
        // A video message with three dummy bytes and the text clip.
        StubBackend.SERVER.sendMessage(ann[1], me, "video", new byte[] {1, 2, 3}, "clip");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(Screens.await(() -> "1".equals(counter(home))));
        Uri clip = Uri.fromFile(new File(FileUtils.getLocalPath(ContactRepository.getInstance().getMessages().get(0).getUri(), true)));
        // Built from a context and a file Uri, unlike the path strings in the other tests;
        // ShadowMediaPlayer matches info by data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, clip), new ShadowMediaPlayer.MediaInfo(4000, 0));

        ConsumptionFragment fragment = openQueue(home);
        View card = ((ViewSwitcher) fragment.getView()).getCurrentView();
        VideoTextureView video = (VideoTextureView) card.findViewById(R.id.video);
        // The video view shows before it has any surface.
        assertEquals(View.VISIBLE, video.getVisibility());
        // the device hands the video its surface
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        // Waits until the player is running and the progress spinner shows.
        assertTrue(Screens.await(() -> video.isPlaying() && card.findViewById(R.id.pw_spinner).isShown()));

        // 0.8 of the height downwards dismisses the screen and consumes the video.
        swipe(fragment.getView(), 0f, 0.8f);
        assertTrue(Screens.await(() -> frame(fragment) && !fragment.isAdded()));
        assertTrue(ContactRepository.getInstance().getMessages().isEmpty());
    }

    @Test
    public void voiceAndTextPlayWithTheirWheelAndTimeEachEndsTheScreenAndTheSenderIsOfferedAsAContact() throws Exception {
        String me = signIn("+447700900971", "bob971");
        String[] ann = StubBackend.SERVER.addUser("+447700900972", "ann972");
        // The voice clip is sent and synced first, the text after, so the clip is at index 0 and
        // heads the queue.
        StubBackend.SERVER.sendMessage(ann[1], me, "videotext", new byte[] {1, 2, 3}, null);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(Screens.await(() -> "1".equals(counter(home))));
        StubBackend.SERVER.sendMessage(ann[1], me, "text", png(), "see you at noon");
        MessageSyncManager.getInstance().fetchMessages();
        assertTrue(Screens.await(() -> "2".equals(counter(home))));
        String voice = FileUtils.getLocalPath(ContactRepository.getInstance().getMessages().get(0).getUri(), true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // A one-element array lets the lambda hand out the MediaPlayer that ShadowMediaPlayer
        // reports as created.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        ConsumptionFragment fragment = openQueue(home);
        View card = ((ViewSwitcher) fragment.getView()).getCurrentView();
        assertTrue(Screens.await(() -> player[0] != null && player[0].isPlaying() && card.findViewById(R.id.pw_spinner).isShown()));
        assertEquals(View.VISIBLE, card.findViewById(R.id.mic_image).getVisibility());
        // the time since it was sent: a fresh message counts seconds
        int age = Integer.parseInt(((TextView) card.findViewById(R.id.time_stamp_number)).getText().toString());
        assertTrue(age < 60);
        assertEquals(home.getResources().getQuantityString(R.plurals.seconds, age),
                ((TextView) card.findViewById(R.id.time_stamp_word)).getText().toString());
        // the prompt to take the sender into the contacts; its confirm button saves them, and the
        // widget shows them at once
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("ann972", ((TextView) prompt.findViewById(R.id.username)).getText().toString());
        // ann972 is not in the contacts widget until the prompt's confirm button is tapped.
        assertNull(home.contactsListView.contactView(fragment.sender));
        AppStart.tap(prompt.findViewById(R.id.btn_two));
        // Runs the posted work so the save reaches the contact and the widget.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.sender.isSaved());
        assertNotNull(home.contactsListView.contactView(fragment.sender));

        // the clip's end ends the screen; the text waits in the counter
        assertTrue(Screens.await(() -> frame(fragment) && !fragment.isAdded()));
        // Only the voice clip was consumed.
        assertEquals("1", counter(home));
        ConsumptionFragment next = openQueue(home);
        assertEquals("see you at noon", text(next));
        View textCard = ((ViewSwitcher) next.getView()).getCurrentView();
        assertTrue(textCard.findViewById(R.id.text).isShown() && textCard.findViewById(R.id.pw_spinner).isShown());
        // shown 3 s and 0.3 s a word: still there at 3.9 s, gone after 4.2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        // see you at noon has 4 words: 3 + 4 × 0.3 = 4.2 s, so at 3.9 s the screen must still be
        // up and neither dismissing nor paused.
        assertTrue(frame(next) && next.isAdded() && !next.isDismissingOrPaused());
        // await's 50 ms steps carry the clock past 4.2 s, where the screen closes itself and
        // consumes the text.
        assertTrue(Screens.await(() -> frame(next) && !next.isAdded()));
        assertTrue(ContactRepository.getInstance().getMessages().isEmpty());
    }

    /** The grid item of the conversation with the named contact, or null. */
    static View conversation(HomeScreen home, String name) {
        // Walks the grid's direct children and skips those without a user_full_name view.
        ViewGroup grid = (ViewGroup) ((ViewGroup) home.allMessagesView).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView itemName = (TextView) item.findViewById(R.id.user_full_name);
            if (itemName != null && name.equals(itemName.getText().toString())) {
                return item;
            }
        }
        return null;
    }

    /** Holds the item, drags it onto the target's centre on screen and lets go there. */
    static void drag(View item, View target) {
        int[] from = new int[2];
        // Starts at the item's centre in screen coordinates, e.g. an item at (40, 200) sized 100
        // by 120 is held at (90, 260).
        item.getLocationOnScreen(from);
        from[0] += item.getWidth() / 2;
        from[1] += item.getHeight() / 2;
        long start = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int[] to = new int[2];
        target.getLocationOnScreen(to);
        to[0] += target.getWidth() / 2;
        to[1] += target.getHeight() / 2;
        for (int i = 1; i <= 10; i++) {
            // Move i lands at from + (to − from) × i / 10, so from (90, 260) to (290, 760) move 5
            // is at (190, 510); each move idles 50 ms.
            item.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / 10f, from[1] + (to[1] - from[1]) * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        item.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** Moves the shown card on as a drawn frame would (Robolectric draws none); always true. */
    static boolean frame(ConsumptionFragment fragment) {
        // The view is null once the fragment is removed; frame still returns true so it can open
        // any && chain in await.
        if (fragment.getView() != null) {
            ((ViewSwitcher) fragment.getView()).getCurrentView().findViewById(R.id.consumption_sliding_layout).computeScroll();
        }
        return true;
    }

    static String text(ConsumptionFragment fragment) {
        // Reads the text view of the card the ViewSwitcher currently shows.
        View shown = ((ViewSwitcher) fragment.getView()).getCurrentView();
        return ((TextView) shown.findViewById(R.id.text)).getText().toString();
    }

    /** A finger's drag across the view by the fractions of its size, in 10 moves. */
    static void swipe(View view, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Event times are start + 10 × i, not the clock, so the ten moves always span 100 ms
            // and up comes at 110 ms; on a 400 px wide view, a dx of −0.8 moves from x 200 to −120
            // in 32 px steps.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * view.getWidth() * i / 10, y + dy * view.getHeight() * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP,
                x + dx * view.getWidth(), y + dy * view.getHeight(), 0));
    }
}
