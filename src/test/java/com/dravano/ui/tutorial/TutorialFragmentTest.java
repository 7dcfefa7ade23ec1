package com.dravano.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.HomeScreens;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message2;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

    private static int stage() {
        return AppSessionPrefs.getInstance().getTutorialStage();
    }

    /** A quick swipe up that ends off the view, where a plain touch would make no click. */
    private static void fling(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, -y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, -2 * y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
