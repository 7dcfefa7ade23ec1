package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dravano.api.request.StubBackend;
import com.dravano.config3.Analytics;
import com.dravano.session.AppSessionPrefs;
import com.dravano.shake.ShakeDetector;
import com.dravano.sound.SoundManager;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * A new user logs in as on the device (SIM in gb): taps the number and the SMS code on the
     * keypad, types the username on the welcome profile and taps Next. The phone's screen leaves
     * the Done button clear of the keypad; it has a back camera and its storage mounted. Returns
     * the home screen the profile opens, not yet started.
     */
    public static ActivityController<HomeScreen> signUp(String national, String username) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        AppStart.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShakeDetector.class, "instance", null);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        keys(login, national);
        AppStart.tap(login.findViewById(R.id.login_screen_phone_done));
        assertTrue(await(() -> login.findViewById(R.id.login_screen_sms_code_edittext).isShown()));
        AppStart.tap(login.findViewById(R.id.login_screen_sms_code_edittext));
        shadowOf(Looper.getMainLooper()).idle();
        keys(login, StubBackend.SERVER.smsCode("+44" + national));
        ProfileScreen profile = Robolectric.buildActivity(ProfileScreen.class, Screens.started(login)).setup().get();
        ((EditText) ((ViewGroup) profile.findViewById(R.id.profile_screen_layout)).getChildAt(1)).setText(username);
        assertTrue(await(() -> profile.nextButton.isEnabled()));
        AppStart.tap(profile.nextButton);
        return Robolectric.buildActivity(HomeScreen.class, Screens.started(profile));
    }

    private static void keys(LoginScreen login, String digits) {
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (char digit : digits.toCharArray()) {
            AppStart.tap(login.findViewById(keys[digit - '0']));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app work until the condition holds (at most 10 s). */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Screens.await(condition);
    }
}
