package com.dravano.notificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravano.api.request.DeleteDeviceTokenRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.data.RepositoryReset;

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
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class NotificationsManagerTest {

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    @Before
    public void freshRepository() throws Exception {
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

        new DeleteDeviceTokenRequest(token, accessToken);
        assertTrue(await(() -> StubBackend.SERVER.deviceTokens("+447700901001").isEmpty()));
        // The home screen registers on every start: once active, nothing more is sent.
        NotificationsManager.getInstance().register(home);
        Thread.sleep(500);
        assertTrue(StubBackend.SERVER.deviceTokens("+447700901001").isEmpty());
    }

    @Test
    public void pushShowsItsNotificationOnlyWhileNoScreenIsShowing() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        app.sendBroadcast(new Intent("com.dravano.ACTION_PUSH_EVENT").setPackage(app.getPackageName())
                .putExtra("target", "ann1002").putExtra("notification_id", 7));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getNotification(PushEventsIntentReceiver.NOTIFICATION_ID);
        assertEquals("ann1002", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("notification_id", 0));

        manager.cancelAll();
        ActivityController<?> screen = Robolectric.buildActivity(com.dravano.ui.settings.SettingsScreenFragment.class).setup();
        app.sendBroadcast(new Intent("com.dravano.ACTION_PUSH_EVENT").setPackage(app.getPackageName()).putExtra("target", "ann1002"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        screen.pause();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }
}
