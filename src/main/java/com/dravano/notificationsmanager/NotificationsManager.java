package com.dravano.notificationsmanager;

import android.app.Activity;
import android.os.AsyncTask;

import com.dravano.api.request.PostDeviceTokenRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Push registration. The push service's registration token is sent to the server; pushes count
 * as active once the server has taken it.
 */
public final class NotificationsManager {
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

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
     * Does nothing while registered or registering. The push service is asked off the calling
     * thread, since its call blocks.
     */
    public final void register(Activity activity) {
        if (active || registering) {
            return;
        }
        registering = true;
        final GoogleCloudMessaging push = GoogleCloudMessaging.getInstance(activity);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new PostDeviceTokenRequest(new ResultListener<StatusResponse>() {
                        @Override
                        public void onResult(StatusResponse response) {
                            active = response != null && response.success;
                            registering = false;
                        }
                    }, push.register(SENDER_ID));
                } catch (IOException e) {
                    registering = false;
                }
            }
        });
    }

    public final boolean isActive() {
        return active;
    }
}
