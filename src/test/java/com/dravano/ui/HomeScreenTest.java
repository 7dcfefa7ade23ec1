/*
 * Drives the home screen under Robolectric the way a launcher start reaches it after login. Each
 * test first gets fresh singletons and a single back camera with id 0, then sets up a signed-in
 * user and its contacts before building any activity. The first test goes through the splash
 * screen, waits for a saved friend in the contacts widget and opens the camera by giving the
 * preview a surface. The second starts home through HomeScreens.start, has the server deliver a
 * message and follows it from the counter into the chat fragment. All waiting goes through
 * Screens.await, which runs the main looper until a condition holds or 20 s pass.
 */
package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import com.dravano.api.request.StubBackend;
import com.dravano.messagesync.MessageSyncManager;
import com.priberio.mirage.AppStart;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.dravano.ui.widget.MirageMenuButton;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    @Before
    public void reset() throws Exception {
        // Clears the session and repository singletons and also resets Analytics' static
        // sessionStarted flag, so each test begins as a new start of the app.
        HomeScreens.reset();
        // Camera 0 is the back one; the first test later checks that this id is the one opened.
        AppStart.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Test
    public void startAfterLoginShowsOwnContactsCounterSearchMenuAndCameraPreview() throws Exception {
        StubBackend.user("+447700900501", "homeowner");
        AppSessionPrefs prefs = AppSessionPrefs.getInstance();
        // An entrance counter above zero and a completed tutorial make this a later start, the
        // case in which HomeScreens.start also goes through the splash screen on to home.
        prefs.incrementEntranceCounter();
        prefs.markTutorialCompleted();
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 self = repository.getSelfContact();
        self.setUsername("homeowner");
        // The self contact is stored back with the username, as HomeScreens.start does for the
        // same user.
        repository.setSelfContact(self);
        Contact2 friend = new Contact2();
        friend.setUserId("friend-1");
        friend.setUsername("friend1");
        friend.setSavedAt(System.currentTimeMillis());
        // The friend is marked saved with a saved time of now; this is the contact the widget is
        // waited on for below.
        friend.setSaved(true);
        repository.saveContact(friend);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Screens.started waits until the splash screen has started something and returns that
        // intent, so the assert can check it names HomeScreen.
        Intent next = Screens.started(Robolectric.buildActivity(SplashScreen.class, launcher).setup().get());
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());

        // Home is built from the splash screen's own intent, so it gets whatever extras and flags
        // the splash screen set.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, next).setup().get();
        // The widget fills in asynchronously, so the test polls until the friend's view exists
        // rather than checking once.
        assertTrue(Screens.await(() -> home.contactsListView.contactView(friend) != null));
        assertTrue(home.findViewById(R.id.counter) instanceof CounterMessagesView);
        assertTrue(home.findViewById(R.id.search_view).isShown());
        assertTrue(home.findViewById(R.id.menu_icon) instanceof MirageMenuButton);
        assertTrue(home.findViewById(R.id.menu_icon).isShown());
        // the device hands the preview its surface, which opens the camera
        TextureView preview = home.getPreviewLayout().getTextureView();
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        // captureController is only set once the camera has opened after the surface arrives.
        assertTrue(Screens.await(() -> home.captureController != null));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void counterShowsAMessageThatCameInATapPlaysItAndAResumeKeepsItShown() throws Exception {
        // Passing true for later makes HomeScreens.start go through the splash screen instead of
        // opening home directly.
        ActivityController<HomeScreen> started = HomeScreens.start("+447700900511", "watcher511", true);
        HomeScreen home = started.get();
        // From addUser, element 0 is used as a user id and element 1 as an access token, so the
        // second user's token sends to the watcher's id.
        String me = StubBackend.SERVER.addUser("+447700900511", "watcher511")[0];
        String[] ann = StubBackend.SERVER.addUser("+447700900512", "ann512");
        StubBackend.SERVER.sendMessage(ann[1], me, "text", ConsumptionFragmentTest.png(), "hello");
        // Fetching by hand makes the sync pull the new message now instead of waiting for it to
        // arrive by itself.
        MessageSyncManager.getInstance().fetchMessages();
        View counter = home.contactsListView.getCounterView();
        // The counter must both be visible and read "1" for the single message sent.
        assertTrue(Screens.await(() -> counter.isShown() && "1".equals(ConsumptionFragmentTest.counter(home))));

        AppStart.tap(counter);
        assertTrue(Screens.await(() -> home.chatFragment != null && home.chatFragment.isResumed()));
        assertEquals("hello", ConsumptionFragmentTest.text(home.chatFragment));
        // A pause followed by a resume must not hide the counter again.
        started.pause().resume();
        assertTrue(counter.isShown());
    }
}
