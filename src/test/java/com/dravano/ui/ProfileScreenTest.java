/*
 * Tests the welcome profile screen that follows sign-up, with a user signed in on a fixed number
 * and the screen opened in welcome mode. The screen's main layout is read by child position: 0 is
 * the photo, 1 the username field and 2 the information text. nextEnabledAfter types a name and
 * waits for the Next button, which turns on only after the server has accepted the name. One test
 * picks a photo through a chooser result and saves, and the other walks the username rules from
 * too short to taken to free.
 */
package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.ui.widget.ProfileScreenMainView;
import com.priberio.mirage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreenTest {

    private ProfileScreen profile;
    private ProfileScreenMainView main;

    @Before
    public void open() throws Exception {
        Screens.reset();
        StubBackend.login("+447700900401");
        // The screen reads its mode from the "screen type" extra; welcome mode is the one that
        // goes on to home.
        Intent intent = new Intent().putExtra("screen type", ProfileScreen.SCREEN_TYPE_WELCOME);
        profile = Robolectric.buildActivity(ProfileScreen.class, intent).setup().get();
        main = (ProfileScreenMainView) profile.findViewById(R.id.profile_screen_layout);
    }

    private EditText name() {
        // The username field is the main view's second child; the photo (0) and info text (2) are
        // found the same way.
        return (EditText) main.getChildAt(1);
    }

    /** Types the name; true once the server's check enabled Next (a name the rules refuse is not sent). */
    private boolean nextEnabledAfter(String username) throws Exception {
        name().setText(username);
        // The await returns false after 20 s if Next never turns on, which the callers assert.
        return Screens.await(() -> profile.nextButton.isEnabled());
    }

    @Test
    public void welcomeProfileTakesNameAndPhotoThenSavesAndOpensHome() throws Exception {
        // With no name typed yet, Next starts disabled.
        assertFalse(profile.nextButton.isEnabled());
        assertTrue(nextEnabledAfter("newcomer1"));

        // Tapping the photo child starts a chooser for a result.
        main.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
        File picture = File.createTempFile("pick", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // An 800 by 600 PNG is written to a temporary file to serve as the picked picture.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the same intent that was started for a result, with the
        // file's URI as data.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(Screens.await(() -> main.isPhotoChanged()));

        profile.nextButton.performClick();
        Intent home = Screens.started(profile);
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // Once saved, the screen's own photo file at getPhotoPath no longer exists.
        assertFalse(new File(main.getPhotoPath()).exists());
    }

    @Test
    public void usernameNeedsTwoToThirtyLettersOrDigitsNotTaken() throws Exception {
        // Another user takes "takenname", then the profile's own number signs in again so the
        // checks run as that user.
        StubBackend.user("+447700900402", "takenname");
        StubBackend.login("+447700900401");
        TextView info = (TextView) main.getChildAt(2);
        // One character is too short: Next stays off and the info text keeps the rules.
        name().setText("a");
        assertFalse(profile.nextButton.isEnabled());
        assertEquals(profile.getString(R.string.profile_screen_username_information_text), info.getText().toString());
        // "ab!" has a character that is neither letter nor digit, so it is refused as well.
        name().setText("ab!");
        assertFalse(profile.nextButton.isEnabled());
        name().setText("takenname");
        // A taken name only shows its message after the server answers, hence the wait.
        assertTrue(Screens.await(() -> profile.getString(R.string.profile_screen_username_taken).equals(info.getText().toString())));
        assertFalse(profile.nextButton.isEnabled());
        // A free name of letters and a digit turns Next on.
        assertTrue(nextEnabledAfter("free2name"));
    }
}
