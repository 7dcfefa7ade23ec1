package com.dravano.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.dravano.api.request.StubBackend;
import com.dravano.messagesync.MessageSyncManager;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.HomeScreens;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message2;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialFragmentTest {

    @Before
    public void reset() throws Exception {
        HomeScreens.reset();
    }

    @Test
    public void firstEntranceRunsTheStagesAndSavesEach() throws Exception {
        HomeScreen home = HomeScreens.start("+447700901201", "tutor1201", false).get();
        assertTrue(HomeScreens.await(() -> home.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG) != null));
        TutorialFragment tutorial = (TutorialFragment) home.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
        View root = tutorial.rootView;
        idle(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.education_tips_team_mirage).getVisibility());
        assertEquals(0, stage());

        // A tap on Team Mirage says hello; its welcome message comes in and the counter tips follow.
        root.findViewById(R.id.second_contact).performClick();
        // The home screen's handler passes the welcome on before the stage's 1 s delay starts.
        idle(1500);
        List<Message2> messages = ContactRepository.getInstance().getMessages();
        Message2 welcome = messages.get(messages.size() - 1);
        assertEquals(home.getString(R.string.tutorial_message_text), welcome.getText());
        assertEquals(ContactRepository.getInstance().getPlaceholderContact(), welcome.getSender());
        View counterTips = root.findViewById(R.id.education_tips_counter);
        assertEquals(View.VISIBLE, counterTips.getVisibility());
        assertEquals(1, stage());
        counterTips.findViewById(R.id.counter).performClick();
        assertEquals(View.GONE, counterTips.getVisibility());

        tutorial.advance();
        idle(1000);
        assertEquals(2, stage());
        // Waiting holds the next stage back until released.
        tutorial.setWaiting(true);
        tutorial.advance();
        idle(1000);
        assertEquals(2, stage());
        tutorial.setWaiting(false);
        idle(1000);
        View education = root.findViewById(R.id.education_tips);
        assertEquals(View.VISIBLE, education.getVisibility());
        assertEquals(3, stage());

        education.performClick();
        idle(1000);
        assertEquals(4, stage());
        // A fling on the tip sweeps it away as a tap does, and the search tip follows.
        fling(education);
        idle(1000);
        assertEquals(View.GONE, education.getVisibility());
        View search = root.findViewById(R.id.education_search_contact);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(5, stage());
        search.findViewById(R.id.search_view).performClick();
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void aNewUserTakesTheTutorialByItsTipsAndThenReceivesMessages() throws Exception {
        HomeScreen home = HomeScreens.signUp("7700901301", "newbie1301").setup().get();
        assertTrue(HomeScreens.await(() -> home.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG) != null));
        TutorialFragment tutorial = (TutorialFragment) home.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
        home.getPreviewLayout().getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        View root = tutorial.rootView;
        // "Tap to say hello", then "Tap to watch them": the welcome plays, and back ends it
        assertTrue(HomeScreens.await(() -> root.findViewById(R.id.education_tips_team_mirage).isShown()));
        AppStart.tap(root.findViewById(R.id.second_contact));
        assertTrue(HomeScreens.await(() -> root.findViewById(R.id.education_tips_counter).isShown()));
        AppStart.tap(root.findViewById(R.id.counter));
        assertTrue(HomeScreens.await(() -> home.isChatOpen()));
        Fragment chat = home.getSupportFragmentManager().getFragments().get(1);
        home.onBackPressed();
        // the card slides away as drawn frames would move it (Robolectric draws none)
        assertTrue(HomeScreens.await(() -> {
            if (chat.getView() != null) {
                ((ViewSwitcher) chat.getView()).getCurrentView().findViewById(R.id.consumption_sliding_layout).computeScroll();
            }
            return !chat.isAdded();
        }));
        // "Press and hold to send": held, Team Mirage records; "Release to send", and it is sent
        View team = root.findViewById(R.id.second_contact);
        assertTrue(HomeScreens.await(() -> team.isShown() && stage() == 2));
        long down = SystemClock.uptimeMillis();
        AppStart.touch(team, down, MotionEvent.ACTION_DOWN);
        Object camera = ReflectionHelpers.getField(home, "captureController");
        assertTrue(HomeScreens.await(() -> ReflectionHelpers.getField(camera, "mediaRecorder") != null));
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), new byte[] {1, 2, 3});
        idle(2500);
        assertTrue(tutorial.releaseTipText.isShown());
        AppStart.touch(team, down, MotionEvent.ACTION_UP);
        // "Tap a friend to send a photo", then "Swipe up to type a text"
        View education = root.findViewById(R.id.education_tips);
        assertTrue(HomeScreens.await(() -> education.isShown() && stage() == 3));
        assertFalse(tutorial.releaseTipText.isShown());
        AppStart.tap(education);
        assertTrue(HomeScreens.await(() -> stage() == 4));
        fling(education);
        // "Find friends by username": the tap on its search button ends the tutorial
        View search = root.findViewById(R.id.education_search_contact);
        assertTrue(HomeScreens.await(() -> search.isShown() && stage() == 5));
        AppStart.tap(search.findViewById(R.id.search_view));
        assertTrue(HomeScreens.await(() -> !tutorial.isAdded()));
        assertTrue(AppSessionPrefs.getInstance().didCompleteTutorial());

        // from now on messages come in: another user sends one, and the next poll brings it
        String[] ann = StubBackend.SERVER.addUser("+447700901302", "ann1302");
        StubBackend.SERVER.sendMessage(ann[1], ContactRepository.getInstance().getSelfContact().getPath(), "photo", png(), "hi newbie");
        MessageSyncManager.getInstance().fetchMessages();
        assertTrue(HomeScreens.await(() -> ContactRepository.getInstance().getMessages().stream().anyMatch(m -> "hi newbie".equals(m.getText()))));
        // and the search field opens the contacts list in the same session
        AppStart.tap(home.findViewById(R.id.search_view));
        assertTrue(HomeScreens.await(() -> home.getSupportFragmentManager().findFragmentByTag("ContactsListFragment") != null));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int stage() {
        return AppSessionPrefs.getInstance().getTutorialStage();
    }

    /** A quick swipe up through the window that ends above the view, where a plain touch would make no click. */
    private static void fling(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, -y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
