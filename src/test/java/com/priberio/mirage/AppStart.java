package com.priberio.mirage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.CameraProfile;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubs.server.StubServer;

/**
 * The start command (README "Start"): starts the stand-in server, then runs the app in Robolectric
 * as Android would, with the Application from the manifest and the launcher activity started by a
 * MAIN/LAUNCHER intent. Each line read from the console is a user action on the current screen: a
 * view's id name taps it as a finger would, "hold" and an id name presses it for a step, then releases it, "back" presses
 * back, anything else is typed (into the first field shown when no
 * shown field has the focus); an empty line only waits. After each step the screen's view tree and picture go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private static final File OUT = new File("target/screens");
    private static int step;

    public static void main(String[] args) throws Exception {
        URI setting = URI.create(System.getProperty("mirage.server", "http://127.0.0.1:0"));
        StubServer server = StubServer.start(setting.getPort());
        System.setProperty("mirage.server", server.baseUrl());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = JUnitCore.runClasses(AppStart.class).wasSuccessful();
        server.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimCountryIso(System.getProperty("mirage.sim", "us"));
        // the phone has a back camera and its storage mounted
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (activity != null) {
            activity = settle(activity);
            if (activity == null) {
                break;
            }
            System.out.print(activity.getClass().getSimpleName() + "> ");
            String line = console.readLine();
            if (line == null) {
                break;
            }
            act(activity, line.trim());
        }
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            System.out.println("Stops at " + intent + " " + intent.getExtras() + ": " + e.getMessage() + " is not in the build");
            return null;
        }
    }

    /** Runs the main looper while the app works (network replies come from other threads), following started screens. */
    private static Activity settle(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("mirage.wait", 3000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                dump(activity);
                activity = start(next);
                if (activity == null) {
                    return null;
                }
                end = System.currentTimeMillis() + Long.getLong("mirage.wait", 3000);
            }
            Thread.sleep(20);
        }
        dump(activity);
        return activity;
    }

    private static void act(Activity activity, String line) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = line.replaceFirst("^hold ", "");
        int id = name.isEmpty() ? 0 : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View target = id == 0 ? null : root.findViewById(id);
        if (line.isEmpty()) {
            return;
        } else if (line.equals("back")) {
            activity.onBackPressed();
        } else if (target != null && !name.equals(line)) {
            // pressed while the app works (the long press, the camera recording), then released
            long down = SystemClock.uptimeMillis();
            touch(target, down, MotionEvent.ACTION_DOWN);
            settle(activity);
            touch(target, down, MotionEvent.ACTION_UP);
        } else if (target != null) {
            tap(target);
        } else {
            View focused = root.findFocus();
            EditText field = focused instanceof EditText && focused.isShown() ? null : field(root);
            if (field != null) {
                // as the user's tap on the field shown would: it takes the focus
                field.requestFocus();
            }
            for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())) {
                activity.dispatchKeyEvent(event);
            }
        }
    }

    /** A finger's tap on the view: a touch down and up at its centre, through the window that shows it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(view, now, action);
        }
    }

    /** A finger's touch at the view's centre, through the window that shows it, of a press that began at down. */
    public static void touch(View view, long down, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's swipe from the view's centre by dx, dy (down, four moves, up), through the window that shows it. */
    public static void swipe(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(step, 4) / 4f;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * step, action,
                    at[0] + view.getWidth() / 2f + dx * part, at[1] + view.getHeight() / 2f + dy * part, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * A device camera facing that way, with its JPEG quality levels (low, medium, high), which the
     * platform reads natively, and a 720p recording profile.
     */
    public static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        ReflectionHelpers.<Map<Integer, int[]>>getStaticField(CameraProfile.class, "sCache").put(id, new int[] {70, 85, 95});
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 1));
    }

    /** The first field shown on the screen, or null. */
    private static EditText field(View view) {
        if (view instanceof EditText && view.isShown() && view.isEnabled()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = field(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private static void dump(Activity activity) throws Exception {
        String name = String.format("%02d-%s", ++step, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        StringBuilder tree = new StringBuilder();
        tree(root, "", tree);
        if (ShadowToast.getLatestToast() != null) {
            tree.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Files.write(new File(OUT, name + ".txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(tree);
        System.out.println("(" + OUT + "/" + name + ".png)");
    }

    private static void tree(View view, String indent, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null && !((TextureView) view).isAvailable()) {
            // drawn, it gets its surface once, as from the device's renderer (Robolectric has none)
            SurfaceTexture surface = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(surface);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                out.append(" \"").append(text.getText()).append('"');
            } else if (text.getHint() != null) {
                out.append(" hint \"").append(text.getHint()).append('"');
            }
        }
        if (view.getVisibility() == View.INVISIBLE) {
            out.append(" (invisible)");
        }
        if (!view.isEnabled()) {
            out.append(" (disabled)");
        }
        out.append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
