/*
 * Turns the home screen's broadcasts into work for its UI handler: the event type string is mapped
 * to a UiEvent constant, and most cases post a numbered message to the handler, while the
 * server-down dialog, SMS sending, the camera error toast and service messages are handled
 * directly. Broadcasts with no type, or arriving before the handler exists, are dropped.
 */
package com.dravano.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

/**
 * The screen's receiver for its broadcast action: the event named in "broadcast_action_type"
 * is handed to the screen's handler or acted on here.
 */
final class UiEventReceiver extends BroadcastReceiver {
	final HomeScreen owner;

	UiEventReceiver(HomeScreen homeScreen) {
		this.owner = homeScreen;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String type = intent.getStringExtra("broadcast_action_type");
		if (type == null || owner.uiHandler2 == null) {
			return;
		}
		final Bundle extras = intent.getExtras();
		// valueOf throws IllegalArgumentException for a string that names no constant, so senders
		// must use UiEvent names exactly.
		switch (UiEvent.valueOf(type)) {
			case NEW_MESSAGE_HAS_PROCESSED:
				owner.uiHandler2.sendEmptyMessage(6);
				break;
			case SEND_MEDIA_SUCCESS:
			case SUCCESSFULLY_CONNECTED_TO_SERVER_EVENT: {
				// Message 1 shows the sent notice; its data names the recipients.
				final String name = extras.getString("message_recipient_name");
				// With no recipient name, the message object is null rather than the template with
				// its placeholder left in.
				final Message message = owner.uiHandler2.obtainMessage(1, name == null ? null
						: owner.getString(R.string.home_screen_sent_to).replace("{Phone book name / username}", name));
				message.setData(extras);
				message.sendToTarget();
				break;
			}
			case SEND_MEDIA_FAILED_EVENT:
				owner.uiHandler2.sendEmptyMessage(14);
				break;
			case SHOW_FILTER_NAME_WITH_ANIMATION:
				owner.uiHandler2.obtainMessage(26, extras).sendToTarget();
				break;
			case SHOW_SERVER_DOWN_DIALOG:
				// The isShowing check keeps repeated broadcasts from showing the dialog twice.
				if (!owner.serversDownDialog.isShowing()) {
					owner.serversDownDialog.show();
				}
				break;
			case SEND_SMS:
				owner.sendSmsAfterUpload(extras);
				break;
			case LOCAL_CACHE_UPDATE_EVENT:
				owner.uiHandler2.sendEmptyMessage(3);
				break;
			case VIDEO_CAMERA_ERROR_EVENT:
				CustomToast.create(owner, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
				break;
			case HANDLE_SERVICE_MESSGAE:
				owner.onServiceMessage(extras.getString("receiver_lookup_key"));
				break;
			default:
				break;
		}
	}
}
