/*
 * Drives recording and sending from the home screen under Robolectric, then checks the outcome on
 * StubBackend's HTTP server. home signs a sender in, saves the recipient contact, starts through
 * the splash screen, opens the camera and lets the resume settle. hold presses a contact cell,
 * writes the clip bytes to the output path the shadowed MediaRecorder was given, advances the main
 * looper by the hold time and lets go. received polls the recipient's me/messages with its token
 * until enough ids arrive, and get reads one message, whose video asset is compared byte for byte.
 * The other tests swipe between effects, shake to cancel, ring the phone mid-recording, tap to
 * focus or switch cameras, record in bulk mode, and make the send or a chunk upload fail.
 */
package com.dravano.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.app.Dialog;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dravano.api.request.StubBackend;
import com.dravano.session.AppSessionPrefs;
import com.dravano.shake.ShakeDetector;
import com.dravano.sound.SoundManager;
import com.dravano.telephony.PhoneCallChecker;
import com.dravano.ui.contactswidget.ContactItem;
import com.dravano.ui.contactswidget.ContactViewHolder;
import com.dravano.ui.contactswidget.ContactsWidgetMode;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Sending from the home screen: a held contact records a clip, which reaches the recipient on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageTest {

    @Before
    public void reset() throws Exception {
        Screens.reset();
        // The sound and shake singletons are cleared as well, so this test's screen does not find
        // instances left by an earlier one.
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShakeDetector.class, "instance", null);
        // Only a back camera with id 0 is installed; the camera-switch test adds the front one
        // itself.
        AppStart.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Storage is reported mounted, as on the phone that HomeScreens.signUp sets up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Holds the controller of the last screen home built, so tests can pause and resume that
     * activity.
     */
    private static ActivityController<HomeScreen> screen;

    /** The sender logged in on HomeScreen with the recipient in the widget and the camera open. */
    private static HomeScreen home(String recipientId, String username) throws Exception {
        StubBackend.user("+447700900601", "sender601");
        AppSessionPrefs prefs = AppSessionPrefs.getInstance();
        prefs.incrementEntranceCounter();
        prefs.markTutorialCompleted();
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 self = repository.getSelfContact();
        self.setUsername("sender601");
        repository.setSelfContact(self);
        Contact2 friend = new Contact2();
        friend.setUserId(recipientId);
        friend.setUsername(username);
        friend.setSavedAt(System.currentTimeMillis());
        friend.setSaved(true);
        // The friend is saved before the splash screen runs, so the home screen starts with it
        // already in the widget.
        repository.saveContact(friend);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent next = Screens.started(Robolectric.buildActivity(SplashScreen.class, launcher).setup().get());
        screen = Robolectric.buildActivity(HomeScreen.class, next).setup();
        HomeScreen home = screen.get();
        assertTrue(Screens.await(() -> home.contactsListView.contactView(friend) != null));
        // A 1080 by 1440 surface is handed to the preview's listener directly, which is what opens
        // the camera.
        home.getPreviewLayout().getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        assertTrue(Screens.await(() -> home.captureController != null));
        // a press within 3 s of the resume counts as left over and is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return home;
    }

    /** The first contact's cell in the widget, the view its touches go to. */
    private static View cell(HomeScreen home) {
        // The first contact in the repository is used; in the bulk test, where two are saved, this
        // is still only the first.
        View view = home.contactsListView.contactView(ContactRepository.getInstance().getContacts().get(0));
        // The view found for a contact can be a child of its cell, so parents are climbed until
        // the one tagged with a ContactViewHolder, whose touch handling starts recording.
        while (!(view.getTag() instanceof ContactViewHolder)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static MediaRecorder recorder(HomeScreen home) {
        // Reads the controller's private mediaRecorder field, which is null until a recording has
        // been set up.
        return ReflectionHelpers.getField(home.captureController, "mediaRecorder");
    }

    /** Holds the cell for the given time, writing the clip where the device's recorder would, then lets go. */
    private static String hold(HomeScreen home, long millis, byte[] clip) throws Exception {
        View cell = cell(home);
        long down = SystemClock.uptimeMillis();
        // The press lands at (5, 5) inside the cell, and its down time is reused for the matching
        // up.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(Screens.await(() -> recorder(home) != null
                && shadowOf(recorder(home)).getState() == ShadowMediaRecorder.STATE_RECORDING));
        MediaRecorder recorder = recorder(home);
        // The shadow recorder writes nothing, so the test supplies the clip at the very path the
        // app will upload from.
        String path = shadowOf(recorder).getOutputPath();
        Files.write(Paths.get(path), clip);
        // Advancing the looper by the hold time sets the clip's length: 2500 ms is sent, while
        // 1000 ms is dropped as too short in its own test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        cell.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        return path;
    }

    /** A finger's fling across the preview, which turns to the next (leftwards) or previous effect. */
    private static void fling(HomeScreen home, boolean left) {
        // A 200-pixel horizontal swipe; -200 goes left.
        AppStart.swipe(home.getPreviewLayout(), left ? -200 : 200, 0);
    }

    private static JSONObject get(String path, String token) throws Exception {
        // The token goes in the access_token query parameter, and the reply body is parsed as
        // JSON.
        try (InputStream in = new URL(StubBackend.SERVER.baseUrl() + "/" + path + "?access_token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The messages the token's user received, waited for until there are as many as expected. */
    private static JSONArray received(String token, int count) throws Exception {
        JSONArray[] ids = new JSONArray[1];
        assertTrue(Screens.await(() -> {
            try {
                // The payload of me/messages is an array of message ids, later fetched one at a
                // time through message/<id>.
                ids[0] = get("me/messages", token).getJSONArray("payload");
                return ids[0].length() >= count;
            } catch (Exception e) {
                // An I/O or JSON failure fails the test instead of being retried by the await.
                throw new AssertionError(e);
            }
        }));
        // Holds the array from the last poll, which met the count.
        return ids[0];
    }

    @Test
    public void holdingAContactRecordsAndTheRecipientReceivesTheClip() throws Exception {
        // Element 0 becomes the contact's user id and element 1 is the recipient's token for
        // reading its messages.
        String[] recipient = StubBackend.SERVER.addUser("+447700900602", "friend602");
        HomeScreen home = home(recipient[0], "friend602");
        // larger than the configured 64 KiB chunk, so the upload takes two chunks
        byte[] clip = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run.
        new Random(8).nextBytes(clip);
        String path = hold(home, 2500, clip);
        JSONArray ids = received(recipient[1], 1);
        // Exactly one message must arrive, so the two chunks do not turn into two messages.
        assertEquals(1, ids.length());
        JSONObject message = get("message/" + ids.getString(0), recipient[1]).getJSONObject("payload");
        assertEquals("video", message.getString("type"));
        try (InputStream in = new URL(message.getJSONObject("assets").getString("video")).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        // the sent clip's file is removed
        assertTrue(Screens.await(() -> !new File(path).exists()));
    }

    @Test
    public void aClipShorterThanTheMinimumIsDroppedWithItsToast() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900603", "friend603");
        HomeScreen home = home(recipient[0], "friend603");
        // A 1000 ms hold is below the minimum length, so nothing is uploaded.
        String path = hold(home, 1000, new byte[] {1, 2, 3});
        assertTrue(Screens.await(() -> "The video is too short.".equals(Screens.toast())));
        assertFalse(new File(path).exists());
        // The recipient is checked without a wait, right after the toast and the deleted file show
        // the clip was dropped.
        assertEquals(0, get("me/messages", recipient[1]).getJSONArray("payload").length());
    }

    @Test
    public void theFilterSwipeSelectsTextModeWithTheTypedTextAndVoiceMode() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900604", "friend604");
        HomeScreen home = home(recipient[0], "friend604");
        // A rightward fling turns to the previous effect, text mode, which shows the input field.
        fling(home, false);
        assertEquals(View.VISIBLE, home.inputText.getVisibility());
        home.inputText.setText("hello there");
        // The typed text goes with the clip and comes back as a "text" message carrying it.
        hold(home, 2500, new byte[] {1, 2, 3});
        JSONArray ids = received(recipient[1], 1);
        JSONObject text = get("message/" + ids.getString(0), recipient[1]).getJSONObject("payload");
        assertEquals("text", text.getString("type"));
        assertEquals("hello there", text.getString("text"));
        // two effects on: past "none" to the voice effect, whose messages carry no text
        fling(home, true);
        fling(home, true);
        assertEquals(View.GONE, home.inputText.getVisibility());
        hold(home, 2500, new byte[] {4, 5, 6});
        // The second message is taken as index 1 of the ids, after the first.
        ids = received(recipient[1], 2);
        JSONObject voice = get("message/" + ids.getString(1), recipient[1]).getJSONObject("payload");
        // The voice effect sends "videotext" messages, and they carry no text field.
        assertEquals("videotext", voice.getString("type"));
        assertFalse(voice.has("text"));
    }

    /** Shakes the phone through its accelerometer, and answers the question that follows with the given button. */
    private static void shakeAndAnswer(HomeScreen home, int button) throws Exception {
        // The detector is the singleton for this screen; its private sensorManager is where the
        // test sends readings.
        ShakeDetector detector = ShakeDetector.getInstance(home);
        SensorManager sensors = ReflectionHelpers.getField(detector, "sensorManager");
        // The detector only listens while a shake can still cancel, so the wait also shows that
        // the send opened that window.
        assertTrue(Screens.await(() -> shadowOf(sensors).hasListener(detector)));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Three x readings of 15, -15 and 15 are the back-and-forth the detector takes as a shake.
        for (float x : new float[] {15, -15, 15}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
        }
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The question names friend605, so this helper only fits the shake test that uses that
        // recipient.
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("Cancel the message to friend605?"));
        dialog.findViewById(button).performClick();
        // the wait for shakes ends
        assertTrue(Screens.await(() -> !shadowOf(sensors).hasListener(detector)));
    }

    @Test
    public void aShakeAfterSendingAsksAndCancelsOrSends() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900605", "friend605");
        // a 6 s window for the shake, which a slow machine still meets
        Path config = StubBackend.CDN.resolve("clients_data/mirage/android/config.xml");
        String original = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // The max threshold is changed from 3000 to 6000 ms by replacing its element's text.
        Files.write(config, original.replace(">3000</ShakeToCancelMessageMaxThresholdMs>", ">6000</ShakeToCancelMessageMaxThresholdMs>")
                .getBytes(StandardCharsets.UTF_8));
        HomeScreen home = home(recipient[0], "friend605");
        // The original file is restored as soon as home has loaded, so later tests get the usual
        // 3000 ms.
        Files.write(config, original.getBytes(StandardCharsets.UTF_8));
        SensorManager sensors = (SensorManager) home.getSystemService(HomeScreen.SENSOR_SERVICE);
        // The shadow SensorManager has no accelerometer until one is added, and the detector needs
        // one to register.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        hold(home, 2500, new byte[] {1, 2, 3});
        // btn_one cancels: the screen shows "Message cancelled" and nothing reaches the recipient.
        shakeAndAnswer(home, R.id.btn_one);
        assertEquals("Message cancelled", home.sendingFailedText.getText().toString());
        assertEquals(0, get("me/messages", recipient[1]).getJSONArray("payload").length());
        hold(home, 2500, new byte[] {4, 5, 6});
        // btn_two lets the send go on, so the second clip arrives.
        shakeAndAnswer(home, R.id.btn_two);
        assertEquals(1, received(recipient[1], 1).length());
    }

    @Test
    public void aClipCutShortByAPhoneCallIsThrownAwayOnReturn() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900606", "friend606");
        HomeScreen home = home(recipient[0], "friend606");
        View cell = cell(home);
        long down = SystemClock.uptimeMillis();
        // Only the press is sent, with no release, so the recording is still running when the call
        // comes.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(Screens.await(() -> recorder(home) != null
                && shadowOf(recorder(home)).getState() == ShadowMediaRecorder.STATE_RECORDING));
        String path = shadowOf(recorder(home)).getOutputPath();
        Files.write(Paths.get(path), new byte[] {1, 2, 3});
        // the phone rings and its screen covers the app
        home.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // The broadcast is handled asynchronously, so the test waits until PhoneCallChecker has
        // recorded the call.
        assertTrue(Screens.await(PhoneCallChecker::wasPhoneCallReceived));
        // Pausing plays the call screen covering the app; during the pause the controller keeps
        // the clip's path as the video from before the call.
        screen.pause();
        assertTrue(Screens.await(() -> path.equals(home.captureController.getVideoBeforePhoneCall())));
        screen.resume();
        // On resume that clip is deleted, the call flag is cleared and nothing is sent.
        assertTrue(Screens.await(() -> !new File(path).exists()));
        assertFalse(PhoneCallChecker.wasPhoneCallReceived());
        assertEquals(0, get("me/messages", recipient[1]).getJSONArray("payload").length());
    }

    @Test
    public void aTapOnThePreviewSwitchesToTheFrontCamera() throws Exception {
        // A front camera with id 1 is added next to the back camera 0 from reset.
        AppStart.camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        String[] recipient = StubBackend.SERVER.addUser("+447700900607", "friend607");
        HomeScreen home = home(recipient[0], "friend607");
        // The controller starts on the back camera; after the tap it must report front and have
        // opened id 1.
        assertFalse(home.captureController.isFrontCamera());
        tapPreviewQuarterDown(home);
        assertTrue(Screens.await(() -> home.captureController.isFrontCamera()));
        assertTrue(Screens.await(() -> ShadowCamera.getLastOpenedCameraId() == 1));
    }

    /** A tap in the middle of the preview, a quarter of the way down. */
    private static void tapPreviewQuarterDown(HomeScreen home) {
        int[] at = new int[2];
        View preview = home.getPreviewLayout();
        preview.getLocationInWindow(at);
        // x is the preview's horizontal middle and y a quarter of its height, both in window
        // coordinates, since the events go to the activity.
        float x = at[0] + preview.getWidth() / 2f, y = at[1] + preview.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so it counts as a tap, not a hold
        // or a fling.
        home.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapOnThePreviewFocusesAroundItAndTheResultBeeps() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900608", "friend608");
        HomeScreen home = home(recipient[0], "friend608");
        tapPreviewQuarterDown(home);
        // The controller's private camera field is the shadowed Camera, whose focus request and
        // parameters are checked.
        Camera camera = ReflectionHelpers.getField(home.captureController, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // the camera's areas run from -1000 to 1000, so a quarter down the middle is (0, -500)
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // The area's text is the failure message, so a miss shows the rectangle that was actually
        // set.
        assertTrue(area.toString(), area.contains(0, -500));
        // A successful autofocus callback is what plays the beep checked next.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void aPullBackInBulkModeRecordsOneClipThatEachSelectedRecipientReceives() throws Exception {
        // This number matches the focus test's recipient, which works because reset gives each
        // test a fresh server state.
        String[] first = StubBackend.SERVER.addUser("+447700900608", "friend608");
        String[] second = StubBackend.SERVER.addUser("+447700900609", "friend609");
        Contact2 other = new Contact2();
        other.setUserId(second[0]);
        other.setUsername("friend609");
        other.setSavedAt(System.currentTimeMillis());
        other.setSaved(true);
        // The second contact is saved before home is built, so both appear in the widget.
        ContactRepository.getInstance().saveContact(other);
        HomeScreen home = home(first[0], "friend608");
        ContactItem widget = home.contactsListView;
        // pulled down, the edit layout shows and its bulk button turns bulk mode on
        View scroll = (View) widget.getParent();
        // The drag moves from 10 to 800 pixels down the scroll view's middle column and is then
        // released.
        finger(scroll, MotionEvent.ACTION_DOWN, 10);
        for (int y : new int[] {60, 400, 800}) {
            finger(scroll, MotionEvent.ACTION_MOVE, y);
        }
        finger(scroll, MotionEvent.ACTION_UP, 800);
        // getEditLayout is private on the widget, so it is called by reflection.
        View edit = ReflectionHelpers.callInstanceMethod(widget, "getEditLayout");
        // A positive height is required, since the push-up below is measured in edit-layout
        // heights.
        assertTrue(Screens.await(() -> edit.isShown() && edit.getHeight() > 0));
        AppStart.tap(edit.findViewById(R.id.contacts_widget_edit_button_bulk));
        assertTrue(Screens.await(() -> widget.getMode() == ContactsWidgetMode.BULK));
        for (Contact2 contact : ContactRepository.getInstance().getContacts()) {
            if (widget.contactView(contact) != null) {
                // Every contact with a visible view is tapped, selecting both.
                AppStart.tap(widget.contactView(contact));
            }
        }
        assertEquals(2, widget.getSelectedContacts().size());
        // pushed up from the widget's foot past the edit layout (two contacts don't fill the
        // widget), the selection records until the finger lifts
        int foot = scroll.getHeight() - 10;
        for (int i = 0; i <= 10; i++) {
            // Eleven events: a down at the foot, then ten moves, each 3/20 of the edit height
            // higher. With a 200-pixel edit layout that is 30 pixels a step, ending 300 pixels, or
            // 1.5 heights, above the foot.
            finger(scroll, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, foot - edit.getHeight() * 3 * i / 20);
        }
        assertTrue(Screens.await(() -> recorder(home) != null
                && shadowOf(recorder(home)).getState() == ShadowMediaRecorder.STATE_RECORDING));
        byte[] clip = {7, 8, 9};
        Files.write(Paths.get(shadowOf(recorder(home)).getOutputPath()), clip);
        // The finger is held still for 2500 ms of looper time, long enough to count as a clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Lifting at the same height as the last move ends the recording, which is sent to every
        // selected contact.
        finger(scroll, MotionEvent.ACTION_UP, foot - edit.getHeight() * 3 / 2);
        // Both recipients must receive the one clip, byte for byte.
        for (String token : new String[] {first[1], second[1]}) {
            JSONArray ids = received(token, 1);
            JSONObject message = get("message/" + ids.getString(0), token).getJSONObject("payload");
            try (InputStream in = new URL(message.getJSONObject("assets").getString("video")).openStream()) {
                assertArrayEquals(clip, in.readAllBytes());
            }
        }
    }

    @Test
    public void aSendFailingInTheBackgroundNotifiesAndItsRetrySendsAgain() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900610", "friend610");
        HomeScreen home = home(recipient[0], "friend610");
        // the message endpoint fails without a text while the uploads still go through
        HttpServer http = ReflectionHelpers.getField(StubBackend.SERVER, "http");
        // This handler answers every /message request with HTTP 200 but success false and an empty
        // payload.
        http.createContext("/message", exchange -> {
            byte[] body = "{\"success\":false,\"payload\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        byte[] clip = {4, 2, 4};
        try {
            hold(home, 2500, clip);
            // the app leaves the screen before the send's answer comes
            screen.pause();
            assertTrue(Screens.await(() -> shadowOf(notifications(home)).size() == 1));
        } finally {
            // The handler is removed even if the wait fails, so the retry and any later request
            // reach the server's normal handling.
            http.removeContext("/message");
        }
        Notification notification = shadowOf(notifications(home)).getAllNotifications().get(0);
        // Action index 1 is the retry, identified by its title.
        assertEquals(home.getString(R.string.upload_failed_retry), notification.actions[1].title.toString());
        // the retry action's broadcast reaches the upload receiver, which uploads and sends again
        notification.actions[1].actionIntent.send();
        JSONArray ids = received(recipient[1], 1);
        JSONObject message = get("message/" + ids.getString(0), recipient[1]).getJSONObject("payload");
        try (InputStream in = new URL(message.getJSONObject("assets").getString("video")).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        // After the retry succeeds, the failure notification is gone.
        assertEquals(0, shadowOf(notifications(home)).size());
    }

    @Test
    public void aChunkTheServerFailsIsSentAgainFromTheKeptClip() throws Exception {
        String[] recipient = StubBackend.SERVER.addUser("+447700900611", "friend611");
        HomeScreen home = home(recipient[0], "friend611");
        // the chunk meets a server error page in all four tries of its request, as when the
        // server is down for a moment
        HttpServer http = ReflectionHelpers.getField(StubBackend.SERVER, "http");
        AtomicInteger errors = new AtomicInteger();
        // Each request to /upload_chunks is counted, and the fourth removes this handler, so the
        // request after it goes through normally.
        http.createContext("/upload_chunks", exchange -> {
            if (errors.incrementAndGet() == 4) {
                http.removeContext("/upload_chunks");
            }
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        byte[] clip = {7, 1, 7};
        hold(home, 2500, clip);
        // the controller resends the chunk 5 s later
        JSONArray ids = received(recipient[1], 1);
        JSONObject message = get("message/" + ids.getString(0), recipient[1]).getJSONObject("payload");
        try (InputStream in = new URL(message.getJSONObject("assets").getString("video")).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    /** A finger on the view's middle column at y within it, through the window. */
    private static void finger(View view, int action, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The down time is 0 for every event, and x is the view's horizontal middle in window
        // coordinates.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f, at[1] + y, 0);
        // Events go to the root view, so parents can intercept them on the way as with a real
        // finger.
        view.getRootView().dispatchTouchEvent(event);
        // Each event is recycled after it is dispatched, since a new one is obtained on every
        // call.
        event.recycle();
    }

    private static NotificationManager notifications(HomeScreen home) {
        // The NotificationManager comes from the activity; its shadow lists the posted
        // notifications.
        return (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
