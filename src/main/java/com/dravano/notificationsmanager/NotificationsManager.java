package com.dravano.notificationsmanager;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dravano.api.request.PostDeviceTokenRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.application.GlobalContext;
import com.dravano.net.response.StatusResponse;

import java.util.UUID;

/**
 * Push registration. The device token, made once per install and kept (it stands in for the push
 * service's registration id), is sent to the server; pushes count as active once the server has
 * taken it.
 */
public final class NotificationsManager {
    private static NotificationsManager instance;

    private volatile boolean active;
    private volatile boolean registering;

    public static synchronized NotificationsManager getInstance() {
        if (instance == null) {
            instance = new NotificationsManager();
        }
        return instance;
    }

    /**
     * Does nothing while registered or registering.
     */
    public final void register(Activity activity) {
        if (active || registering) {
            return;
        }
        SharedPreferences prefs = GlobalContext.getPreferences(NotificationsManager.class);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("device_token", token).apply();
        }
        registering = true;
        new PostDeviceTokenRequest(new ResultListener<StatusResponse>() {
            @Override
            public void onResult(StatusResponse response) {
                active = response != null && response.success;
                registering = false;
            }
        }, token);
    }

    public final boolean isActive() {
        return active;
    }
}
