/*
 * Runs the push-notification path against the stub backend under Robolectric. One test registers
 * the process-wide NotificationsManager from an activity, waits until it is active and the server
 * holds exactly one device token, deletes that token through a request and checks that a second
 * register sends nothing new. The other broadcasts push events to the app: with no screen showing,
 * a notification appears naming the sender and opening HomeScreen, while with a settings screen up
 * the message is still fetched but nothing is posted. The await helper polls by advancing the main
 * looper and sleeping so background work can finish.
 */
package com.dravano.notificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dravano.api.request.DeleteDeviceTokenRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.RepositoryReset;

import java.io.ByteArrayOutputStream;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsManagerTest {

    @BeforeClass
    public static void backend() {
        // Only the call's side effects matter: the URL is discarded, and it runs once before any
        // test in the class.
        StubBackend.SERVER.baseUrl();
    }

    @Before
    public void freshRepository() throws Exception {
        // Clears repository state so the message count checked at the end of the second test
        // starts from zero.
        RepositoryReset.reset();
    }

    @Test
    public void pushTokenReachesTheServerOnceAndIsRemoved() throws Exception {
        String accessToken = StubBackend.login("+447700901001").accessToken;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationsManager.getInstance().register(home);
        assertTrue(await(() -> NotificationsManager.getInstance().isActive()));
        Map<String, String> tokens = StubBackend.SERVER.deviceTokens("+447700901001");
        assertEquals(1, tokens.size());
        String token = tokens.keySet().iterator().next();
        assertEquals("google", tokens.get(token));

        // Nothing else is called on the request; the test just waits for the server's token list
        // to empty.
        new DeleteDeviceTokenRequest(token, accessToken);
        assertTrue(await(() -> StubBackend.SERVER.deviceTokens("+447700901001").isEmpty()));
        // The home screen registers on every start: once active, nothing more is sent.
        NotificationsManager.getInstance().register(home);
        // Half a second of real time gives a send from the second register a chance to land before
        // the check.
        Thread.sleep(500);
        assertTrue(StubBackend.SERVER.deviceTokens("+447700901001").isEmpty());
    }

    @Test
    public void pushedMessageIsNotifiedOnlyWhileNoScreenIsShowing() throws Exception {
        StubBackend.login("+447700901002");
        // Messages are fetched once the tutorial is behind the user.
        AppSessionPrefs.getInstance().markTutorialCompleted();
        String me = StubBackend.SERVER.addUser("+447700901002", "bob1002")[0];
        String ann = StubBackend.SERVER.addUser("+447700901003", "ann1003")[1];
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        StubBackend.SERVER.sendMessage(ann, me, "photo", png(), null);
        push(app, "ann1003");
        // The receiver posts under its fixed NOTIFICATION_ID; polling waits for the asynchronous
        // fetch.
        assertTrue(await(() -> notifications.getNotification(PushEventsIntentReceiver.NOTIFICATION_ID) != null));
        Notification shown = notifications.getNotification(PushEventsIntentReceiver.NOTIFICATION_ID);
        assertEquals("ann1003", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        // 7 is the notification_id extra that push puts on the broadcast, carried through to the
        // intent that opens the app.
        assertEquals(7, open.getIntExtra("notification_id", 0));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ActivityController<?> screen = Robolectric.buildActivity(com.dravano.ui.settings.SettingsScreenFragment.class).setup();
        StubBackend.SERVER.sendMessage(ann, me, "photo", png(), null);
        push(app, "ann1003");
        // Waiting for two stored messages shows the second push was handled before the
        // notification count is read.
        assertTrue(await(() -> ContactRepository.getInstance().getMessages().size() == 2));
        assertEquals(0, notifications.size());
        screen.pause();
    }

    /** A push event, as the push service delivers it. */
    private static void push(Context app, String target) {
        // setPackage makes the broadcast reach only receivers in this app.
        app.sendBroadcast(new Intent("com.dravano.ACTION_PUSH_EVENT").setPackage(app.getPackageName())
                .putExtra("target", target).putExtra("notification_id", 7));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 8 by 8 bitmap as PNG, giving real image bytes for photo messages.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each advancing the main looper 50 ms and sleeping 25 ms of real time:
        // at most 20 s simulated and 10 s real before giving up.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Checks once more after the loop, so a condition met during the last round still passes.
        return condition.getAsBoolean();
    }
}
