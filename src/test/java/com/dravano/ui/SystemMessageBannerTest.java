/*
 * Checks that a group created on the stub server reaches its signed-in member's HomeScreen as a
 * system message banner. It also checks that the banner then empties and the repository drops the
 * message once it has been shown.
 */
package com.dravano.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dravano.api.request.CreateGroupRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.api.request.StubBackend.Result;
import com.dravano.net.response.FeedResponse;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The home screen's system message banner (SystemMessageView, one per app, so its own test JVM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemMessageBannerTest {

    @Before
    public void reset() throws Exception {
        Screens.reset();
        // Pauses Robolectric's choreographer, so frame callbacks follow the main looper's clock
        // instead of running at once.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void syncedGroupMessageShowsAsABannerThatIsDeletedOnceShown() throws Exception {
        Message3 bob = StubBackend.user("+447700900951", "bob951");
        StubBackend.user("+447700900952", "ann952");
        Result<FeedResponse> created = new Result<>();
        // The group is created and its result awaited before bob signs in and HomeScreen opens, so
        // it already exists on the server when the home screen syncs.
        new CreateGroupRequest(created, "Crew", Arrays.<Message3>asList(bob), null);
        created.get();
        ConsumptionFragmentTest.signIn("+447700900951", "bob951");

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        TextView banner = (TextView) home.findViewById(R.id.system_message_text);
        assertTrue(Screens.await(() -> banner.getText().toString().contains("Crew")));
        // Two stages are awaited in order: first the banner names Crew, then its text is empty and
        // the repository holds no system messages.
        assertTrue(Screens.await(() -> banner.getText().length() == 0
                && ContactRepository.getInstance().getSystemMessages().isEmpty()));
    }
}
