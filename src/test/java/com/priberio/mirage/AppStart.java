package com.priberio.mirage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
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
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.server.StubServer;

/**
 * The start command (README "Start"): starts the stand-in server, then runs the app in Robolectric
 * as Android would, with the Application from the manifest and the launcher activity started by a
 * MAIN/LAUNCHER intent. Each line read from the console is a user action on the current screen, on
 * the top window (a dialog) first: a shown view's id name taps it as a finger would, "tap" and an
 * id name or a shown text taps that view, "hold" and a view presses it for a step, then releases it,
 * "swipe", a view, up, down, left or right and a length in dp (200 if none) moves a finger from its centre that way, "drag" and two
 * views presses the first for a step, moves to the second and lifts, "back" presses back, anything
 * else is typed (into the first field shown when no shown field has the focus); an empty line only
 * waits. After each step the view tree and picture of the screen, then of each window over it, go to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = AppStart.Recorder.class)
public class AppStart {

    private static final File OUT = new File("target/screens");
    private static int step, toasts;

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

    /** The screens started, the top first: a screen that starts another is paused and stopped, and comes back when that one finishes. */
    private static final Deque<ActivityController<? extends Activity>> SCREENS = new ArrayDeque<>();

    private static Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            // another app's screen (a browser, a share chooser); the user comes back from it
            System.out.println("Opens another app: " + intent + " " + intent.getExtras());
            return SCREENS.peek().get();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = SCREENS.peek();
            if (below != null) {
                below.pause();
            }
            SCREENS.push(Robolectric.buildActivity(type, intent).setup());
            if (below != null && below.get().isFinishing()) {
                SCREENS.remove(below.stop().destroy());
            } else if (below != null) {
                below.stop();
            }
            return SCREENS.peek().get();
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
            if (next == null && activity.isFinishing() && SCREENS.size() > 1) {
                // a finished screen gives way to the one it started from
                dump(activity);
                SCREENS.pop().pause().stop().destroy();
                activity = SCREENS.peek().restart().resume().get();
                end = System.currentTimeMillis() + Long.getLong("mirage.wait", 3000);
            } else if (next != null) {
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
        if (activity.isFinishing() && SCREENS.size() == 1) {
            // the last screen finished: the app is closed, as a phone goes back to its launcher
            System.out.println("The app is closed: " + activity.getClass().getSimpleName() + " finished with no screen below it");
            return null;
        }
        return activity;
    }

    private static void act(Activity activity, String line) throws Exception {
        List<View> windows = windows(activity);
        View top = windows.get(windows.size() - 1), target = shown(windows, line, false);
        // a swipe's optional length in dp after its way, 200 dp when none is given
        String length = line.matches("swipe .+ (up|down|left|right) \\d{1,4}") ? line.replaceFirst(".* ", "") : null;
        String rest = line.replaceFirst("^\\S+ ", "");
        rest = length != null ? rest.substring(0, rest.lastIndexOf(' ')) : rest;
        String way = rest.replaceFirst(".* ", "");
        int far = Math.round((length != null ? Integer.parseInt(length) : 200) * activity.getResources().getDisplayMetrics().density);
        if (line.isEmpty()) {
            return;
        } else if (line.equals("back") && top == activity.getWindow().getDecorView()) {
            activity.onBackPressed();
        } else if (line.equals("back")) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                top.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
        } else if (target != null || line.startsWith("tap ") && (target = shown(windows, rest, true)) != null) {
            tap(target);
        } else if (line.startsWith("hold ") && (target = shown(windows, rest, true)) != null) {
            // pressed while the app works (the long press, the camera recording), then released
            long down = SystemClock.uptimeMillis();
            touch(target, down, MotionEvent.ACTION_DOWN);
            settle(activity);
            touch(target, down, MotionEvent.ACTION_UP);
        } else if (line.matches("swipe .+ (up|down|left|right)( \\d{1,4})?") && (target = shown(windows, rest.substring(0, rest.length() - way.length() - 1), true)) != null) {
            swipe(target, way.equals("left") ? -far : way.equals("right") ? far : 0, way.equals("up") ? -far : way.equals("down") ? far : 0);
        } else if (line.startsWith("drag ") && drag(activity, windows, rest)) {
            return;
        } else if (line.matches("(tap|hold|swipe|drag) .+")) {
            System.out.println("Nothing shown for: " + line);
        } else {
            // the top window's focused field, else its first field shown, as a tap on it would focus it
            View field = null;
            for (int i = windows.size() - 1; i >= 0 && field == null; i--) {
                View focused = windows.get(i).findFocus();
                field = focused instanceof EditText && focused.isShown() ? focused : shown(windows.get(i), v -> v instanceof EditText && v.isEnabled());
            }
            if (field != null) {
                field.requestFocus();
            }
            for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())) {
                (field != null ? field.getRootView() : top).dispatchKeyEvent(event);
            }
        }
    }

    /** "drag A B": a press on A's centre, held for a step, moved to B's centre and lifted; false when A or B isn't shown. */
    private static boolean drag(Activity activity, List<View> windows, String ends) throws Exception {
        for (int cut = ends.indexOf(' '); cut > 0; cut = ends.indexOf(' ', cut + 1)) {
            View from = shown(windows, ends.substring(0, cut), true), to = shown(windows, ends.substring(cut + 1), true);
            if (from != null && to != null) {
                float[] a = centre(from), b = centre(to);
                long down = SystemClock.uptimeMillis();
                touch(from, down, MotionEvent.ACTION_DOWN);
                settle(activity);
                move(from, down, b[0] - a[0], b[1] - a[1]);
                return true;
            }
        }
        return false;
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
        float[] at = centre(view);
        finger(view.getRootView(), down, SystemClock.uptimeMillis(), action, at[0], at[1]);
    }

    /** The view's centre in its window. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The finger at (x, y) in the window, at time, of a press that began at down. */
    private static void finger(View root, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The finger pressed at down on the view's centre moves (dx, dy) in four moves, 20 ms apart, and
     * lifts; the way is measured from where the view stood when the finger began to move.
     */
    private static void move(View view, long down, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float[] at = centre(view);
        for (int step = 1; step <= 5; step++) {
            float part = Math.min(step, 4) / 4f;
            finger(view.getRootView(), down, now + 20 * step, step < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, at[0] + dx * part, at[1] + dy * part);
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

    /** The phone's recorder: unlike Robolectric's, it leaves a recording in its output file when stopped. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[4096]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            super.stop();
        }
    }

    /** The windows shown: the screen's, then those the app shows over it (dialogs), the top one last. */
    private static List<View> windows(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> shown = new ArrayList<>(List.of(screen));
        all.subList(all.indexOf(screen) + 1, all.size()).stream().filter(View::isShown).forEach(shown::add);
        return shown;
    }

    /** The first view shown, in the top window first, with that id name (or that text shown), or null. */
    private static View shown(List<View> windows, String name, boolean orText) {
        View found = null;
        for (int i = windows.size() - 1; i >= 0 && found == null; i--) {
            found = shown(windows.get(i), v -> name.equals(idName(v))
                    || orText && v instanceof TextView && name.equals(((TextView) v).getText().toString().replace('\n', ' ')));
        }
        return found;
    }

    /** The first view shown in the tree, on the screen and reached by a finger at its centre, that is one sought, or null. */
    private static View shown(View view, Predicate<View> sought) {
        if (!view.isShown()) {
            return null;
        } else if (sought.test(view) && view.getGlobalVisibleRect(new Rect()) && reached(view)) {
            return view;
        }
        View found = null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && found == null; i++) {
            found = shown(((ViewGroup) view).getChildAt(i), sought);
        }
        return found;
    }

    /** Whether a finger at the view's centre reaches it: what is drawn on top there is the view, in it, or holds it. */
    private static boolean reached(View view) {
        float[] at = centre(view);
        View top = top(view.getRootView(), at[0], at[1]);
        return top == null || holds(view, top) || holds(top, view);
    }

    /**
     * The deepest view shown at (x, y) in the window, the children drawn last looked at first, that
     * draws there (one without children, or with a background) or takes a tap; null when none does.
     */
    private static View top(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = top(((ViewGroup) view).getChildAt(i), x, y);
            if (found != null) {
                return found;
            }
        }
        return !(view instanceof ViewGroup) || view.getBackground() != null || view.isClickable() ? view : null;
    }

    /** Whether the view is inner or holds it. */
    private static boolean holds(View view, View inner) {
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) {
                return true;
            }
        }
        return false;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void dump(Activity activity) throws Exception {
        List<View> windows = windows(activity);
        step++;
        for (int i = 0; i < windows.size(); i++) {
            String name = String.format("%02d-%s", step, activity.getClass().getSimpleName()) + (i == 0 ? "" : "-window" + i);
            View root = windows.get(i);
            StringBuilder tree = new StringBuilder(i == 0 ? "" : "over it, window " + i + ":\n");
            tree(root, "", tree);
            if (i == 0 && ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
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
            String name = idName(view);
            out.append(" #").append(name != null ? name : String.valueOf(view.getId()));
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

    /** A finger's swipe from the view's centre by (dx, dy), through the window that shows it. */
    public static void swipe(View v, int dx, int dy) {
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN);
        move(v, down, dx, dy);
    }
}
