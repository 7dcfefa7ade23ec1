package com.dravano.mediauploadcontroller;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers the actions of the upload-failed notification. Both close the notification; only retry
 * carries the upload params, and it starts the upload again.
 */
public final class MirageUploadIntentReciever extends BroadcastReceiver {
    static final String ACTION_RETRY_UPLOAD = "com.dravano.ACTION_RETRY_UPLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RETRY_UPLOAD.equals(intent.getAction())) {
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(intent.getIntExtra("notificationId", 0));
        UploadParams params = (UploadParams) intent.getSerializableExtra("message_upload_params");
        if (params != null) {
            new MediaUploadController().startUpload(context, new UploadJob(null, params, false));
        }
    }
}
