/*
 * Checks where SplashScreen sends the user, based on sign-in state, entry count, an incoming link
 * and whether HomeScreen already opened in this process. Each test clears state with Screens.reset
 * and launches the splash as the launcher would. It then reads the next started activity's class
 * and extras through Screens.started.
 */
package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dravano.api.request.StubBackend;
import com.dravano.session.AppSessionPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void reset() throws Exception {
        Screens.reset();
    }

    /**
     * data is null for a plain launch, or the link URI otherwise; setup() runs create, start and
     * resume, so any delay begun on resume is already pending.
     */
    private static SplashScreen launch(Uri data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(data);
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    @Test
    public void withoutTokenGoesToLoginOneSecondAfterResume() throws Exception {
        SplashScreen splash = launch(null);
        // 900 ms is short of the one-second delay, so no activity may have started yet;
        // peekNextStartedActivity only looks, leaving a later start for Screens.started to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertEquals(LoginScreen.class.getName(), Screens.started(splash).getComponent().getClassName());
    }

    @Test
    public void tokenOnFirstEntryGoesToWelcomeProfile() throws Exception {
        StubBackend.login("+447700900201");
        Intent next = Screens.started(launch(null));
        assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check rather than match.
        assertEquals(ProfileScreen.SCREEN_TYPE_WELCOME, next.getIntExtra("screen type", -1));
    }

    @Test
    public void shareLinkIsLookedUpAndPassedHome() throws Exception {
        StubBackend.user("+447700900202", "sharer");
        StubBackend.login("+447700900203");
        // One counted entrance makes this not the first entry, which would lead to the welcome
        // profile instead, as in the test above.
        AppSessionPrefs.getInstance().incrementEntranceCounter();
        Intent next = Screens.started(launch(Uri.parse(StubBackend.SERVER.baseUrl() + "/add/sharer")));
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("contact"));
    }

    @Test
    public void tokenGoesHomeAgainOnceHomeHasOpenedInThisProcess() throws Exception {
        HomeScreens.start("+447700900204", "returner", true);
        Intent next = Screens.started(launch(null));
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
    }
}
