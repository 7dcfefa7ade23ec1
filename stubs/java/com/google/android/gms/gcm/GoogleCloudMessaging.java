// Stand-in for the push service's client (Google Cloud Messaging): register hands out this install's registration token, kept per sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences(GoogleCloudMessaging.class.getName(), Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** Blocks like the service's call; the same senders get the same token until the app's data is cleared. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = Arrays.toString(senderIds);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
