package com.dravano.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dravano.api.request.StubBackend;
import com.dravano.config3.Analytics;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the home screen as the app does after login: the splash screen starts it for a signed-in user. */
public final class HomeScreens {

    private HomeScreens() {
    }

    /** Fresh singletons and session, as a new start of the app; call first in each test. */
    public static void reset() throws Exception {
        Screens.reset();
        Field session = Analytics.class.getDeclaredField("sessionStarted");
        session.setAccessible(true);
        session.set(null, false);
    }

    /**
     * Signs the telephone in under the username, then starts the app up to its home screen: on a
     * later start through the splash screen, on the first as the welcome profile screen opens it.
     */
    public static ActivityController<HomeScreen> start(String telephone, String username, boolean later) throws Exception {
        StubBackend.user(telephone, username);
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 self = repository.getSelfContact();
        self.setUsername(username);
        repository.setSelfContact(self);
        if (!later) {
            return Robolectric.buildActivity(HomeScreen.class,
                    new Intent(RuntimeEnvironment.getApplication(), HomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        }
        AppSessionPrefs.getInstance().incrementEntranceCounter();
        AppSessionPrefs.getInstance().markTutorialCompleted();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent next = Screens.started(Robolectric.buildActivity(SplashScreen.class, launcher).setup().get());
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeScreen.class, next).setup();
    }

    /** Lets the app work until the condition holds (at most 10 s). */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Screens.await(condition);
    }
}
