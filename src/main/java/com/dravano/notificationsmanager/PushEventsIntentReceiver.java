package com.dravano.notificationsmanager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravano.messagesync.MessageSyncManager;
import com.dravano.messagesync.PushEvent;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.R;

/**
 * Receives push events: each one asks the message sync for a poll; the sync shows the new-message
 * notification once the messages are in, unless an activity is showing. The event's extras are
 * "target", who it is from, and "notification_id".
 */
public final class PushEventsIntentReceiver extends BroadcastReceiver {
    /** The one new-message notification; the home screen clears it when it comes back. */
    public static final int NOTIFICATION_ID = 1001;
    static final String CHANNEL_ID = "messages";

    @Override
    public void onReceive(Context context, Intent intent) {
        String target = intent.getStringExtra("target");
        int id = intent.getIntExtra("notification_id", NOTIFICATION_ID);
        MessageSyncManager.getInstance().setPushEvent(new PushEvent(id, target));
    }

    /**
     * Tells of new messages from target; a tap opens the home screen. The event id travels in
     * the notification's intent.
     */
    public static void showNotification(Context context, String target, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, HomeScreen.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("notification_id", notificationId);
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(target)
                .setContentIntent(content)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
