package com.dravano.config3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small app-wide helpers: hashing, version and device facts, and text checks.
 */
public final class Analytics {

    private Analytics() {
    }

    /** One SHA-256 round, as lower-case hex. */
    public static String hash(String value) throws NoSuchAlgorithmException {
        return StreamUtils.toHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("UTF-8"))));
    }

    /** MD5 of the text's bytes (ISO-8859-1, so a byte[] held in a String keeps its bytes), as hex. */
    public static String checksum(String data) {
        if (data == null) {
            return null;
        }
        try {
            return StreamUtils.toHex(MessageDigest.getInstance("MD5").digest(data.getBytes(Charset.forName("ISO-8859-1"))));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The version name, with the version code after it when withCode is set. */
    public static String getVersionName(Context context, boolean withCode) {
        return withCode ? getVersionName(context) + " (" + getVersionCode(context) + ")" : getVersionName(context);
    }

    public static String getVersion(Context context, boolean withCode) {
        return getVersionName(context, withCode);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context, true);
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The state sent with registration: the device id, so that the code is tied to this device. */
    public static String buildState(Context context) {
        return getUdid(context);
    }

    public static String getDatabaseName(Context context) {
        return "mirage_resources.db";
    }

    /** The colours in a random order; callers take the first. */
    public static int[] resolveColors(int[] colors) {
        List<Integer> list = new ArrayList<Integer>();
        for (int color : colors) {
            list.add(color);
        }
        Collections.shuffle(list);
        int[] result = new int[colors.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim());
    }

    public static boolean c(String text) {
        return isEmpty(text);
    }

    /** Whether the UTF-16 code unit, high byte first, is a printable character. */
    public static boolean isPrintable(byte[] codeUnit) {
        char ch = (char) (((codeUnit[0] & 0xff) << 8) | (codeUnit[1] & 0xff));
        return !Character.isISOControl(ch) && Character.isDefined(ch) && !Character.isWhitespace(ch);
    }

    private static boolean sessionStarted;

    /** Marks the user's session as started in this process; the home screen calls it when it opens. */
    public static void init(Activity activity) {
        sessionStarted = true;
    }

    public static boolean isSessionStarted() {
        return sessionStarted;
    }

    /** Counts a finished profile (saved, or left unchanged) as a profile edit. */
    public static void trackProfileEvent() {
        Map<String, String> data = new HashMap<String, String>(1);
        data.put("screen", "profile");
        EventTracker.getInstance().trackEvent(TrackingEvent.EDIT, data);
    }

    /** Whether a crash should free the camera for other apps. */
    public static boolean shouldReleaseCamera() {
        return true;
    }

    /** Opens the SMS app with the message for all the numbers. */
    public static void sendSms(Activity activity, List<String> phoneNumbers, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phoneNumbers)));
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }

    /** The view's bounds on the screen. */
    public static void getViewRect(Rect rect, View view) {
        Point topLeft = locate(view);
        rect.set(topLeft.x, topLeft.y, topLeft.x + view.getWidth(), topLeft.y + view.getHeight());
    }

    /** The view's top left corner on the screen. */
    public static Point locate(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /** The view's centre, on the screen or, with onScreen false, in its window. */
    public static Point getCenterOnScreen(View view, boolean onScreen) {
        int[] location = new int[2];
        if (onScreen) {
            view.getLocationOnScreen(location);
        } else {
            view.getLocationInWindow(location);
        }
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    public static void setTeamName(TextView view, String name, String title) {
        setNameWithTitle(view, name, title);
    }

    /** The name, with the title in smaller type on a second line when it says more. */
    public static void setNameWithTitle(TextView view, String name, String title) {
        SpannableStringBuilder text = new SpannableStringBuilder(name == null ? "" : name);
        if (!isEmpty(title) && !title.equals(name)) {
            int start = text.length();
            text.append('\n').append(title);
            text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }
}
