/*
 * Drives the settings widget on a started home screen. The menu icon, the menu key and back open
 * and close it, and its first button opens the profile screen for editing. With no picture yet,
 * its second button asks the camera for one and turns the result into invite images before showing
 * SMS, Twitter, WhatsApp and Facebook buttons. Each test resets the shared home-screen state
 * first, and native graphics mode makes the bitmaps real. The idle helpers advance the main
 * looper's clock by a set time so that delayed work runs.
 */
package com.dravano.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dravano.session.SocialShare;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.HomeScreens;
import com.dravano.ui.ProfileScreen;
import com.dravano.ui.social.facebook.MirageFacebookStealthActivity;
import com.priberio.mirage.R;

import java.io.File;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsWidgetTest {

    @Before
    public void reset() throws Exception {
        HomeScreens.reset();
    }

    @Test
    public void menuButtonOpensTheWidgetMenuKeyAndBackCloseItAndProfileOpensForEditing() throws Exception {
        HomeScreen home = HomeScreens.start("+447700901101", "menu1101", true).get();
        // The widget is found as the parent of its buttons container.
        SettingsWidget widget = (SettingsWidget) home.findViewById(R.id.settings_widget_main_btns_container).getParent();
        home.findViewById(R.id.menu_icon).performClick();
        // Half a second of looper time lets the opening work run before isOpen is checked.
        idle();
        assertTrue(widget.isOpen());
        assertEquals(View.VISIBLE, widget.getVisibility());

        // The menu key toggles the widget: this press closes it and the next one opens it again.
        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertFalse(widget.isOpen());
        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(widget.isOpen());
        // Back closes the open widget instead of leaving the home screen.
        home.onBackPressed();
        idle();
        assertFalse(widget.isOpen());
        assertFalse(home.isFinishing());

        widget.findViewById(R.id.settings_btn_first_container).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileScreen.class.getName(), profile.getComponent().getClassName());
        // With a default of 0, a missing extra fails the check; the profile screen must be opened
        // as type 1.
        assertEquals(1, profile.getIntExtra("screen type", 0));
    }

    @Test
    public void inviteCapturesAPictureThenSharesBySmsTwitterAndFacebook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions let the invite take a picture, and the installed Twitter
        // package makes its share available; WhatsApp is left uninstalled.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        HomeScreen home = HomeScreens.start("+447700901301", "invite1301", true).get();
        SettingsWidget widget = (SettingsWidget) home.findViewById(R.id.settings_widget_main_btns_container).getParent();
        home.findViewById(R.id.menu_icon).performClick();
        idle();

        // No picture yet: the camera takes one, and the invite images are made from it.
        widget.findViewById(R.id.settings_btn_second_container).performClick();
        // The camera is started for a result, and clearing the started list keeps later
        // getNextStartedActivity calls on the share intents only.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(home).clearNextStartedActivities();
        // The reply carries an 800 by 600 bitmap in the data extra, as a camera thumbnail would.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        View invites = widget.findViewById(R.id.settings_widget_invites_btns_container);
        assertTrue(HomeScreens.await(() -> invites.getVisibility() == View.VISIBLE));
        assertTrue(SocialShare.socialFilesExist());

        // The widget takes one tap a second.
        idle(1000);
        // SMS opens with an empty smsto: address and a body that names the user.
        widget.findViewById(R.id.settings_widget_messages_button).performClick();
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Add me on Mirage! My username is invite1301", sms.getStringExtra("sms_body"));

        idle(1000);
        widget.findViewById(R.id.settings_widget_twitter_button).performClick();
        Intent tweet = shadowOf(home).getNextStartedActivity();
        // The tweet is addressed to the Twitter package and carries both the text and the invite
        // image.
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Add me on Mirage! My username is invite1301", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(tweet.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // WhatsApp is not installed: its button is dimmed and takes no taps.
        View whatsApp = widget.findViewById(R.id.settings_widget_whatsapp_button);
        assertFalse(whatsApp.isEnabled());
        assertEquals(0.5f, whatsApp.getAlpha(), 0f);

        idle(1000);
        widget.findViewById(R.id.settings_widget_facebook_button).performClick();
        // Facebook goes through MirageFacebookStealthActivity; building that activity with the
        // same intent shows it posting to com.facebook.katana with the image at mirageImagePath
        // and then finishing itself.
        Intent stealth = shadowOf(home).getNextStartedActivity();
        assertEquals(MirageFacebookStealthActivity.class.getName(), stealth.getComponent().getClassName());
        Activity facebook = Robolectric.buildActivity(MirageFacebookStealthActivity.class, stealth).setup().get();
        Intent post = shadowOf(facebook).getNextStartedActivity();
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals(Uri.fromFile(new File(SocialShare.mirageImagePath)), post.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(facebook.isFinishing());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The default wait of 500 ms is used after opening and closing the widget.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
