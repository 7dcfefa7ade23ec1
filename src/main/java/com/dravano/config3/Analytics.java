package com.dravano.config3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
}
