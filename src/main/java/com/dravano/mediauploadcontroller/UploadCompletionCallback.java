package com.dravano.mediauploadcontroller;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;
import com.dravano.api.request.MessageParams;
import com.dravano.api.request.MessageType;
import com.dravano.notificationsmanager.NotificationsManager;
import com.dravano.ui.ScreenNavigator;
import com.priberio.mirage.R;

import java.io.File;

/**
 * The upload completion callback.
 */
final class UploadCompletionCallback implements ChunkCallback {

  /** The context. */
  final Context               context;
  
  /** The upload params. */
  final UploadParams          params;
  
  /** The media upload controller. */
  final MediaUploadController controller;
  
  /** The show progress. */
  final boolean               showProgress;
  
  /**
   * Instantiates a new upload completion callback.
   *
   * @param controller the controller
   * @param params the upload params
   * @param context the context
   * @param showProgress the show progress
   */
  UploadCompletionCallback(MediaUploadController controller, UploadParams params, Context context, boolean showProgress) {
    this.controller = controller;
    this.params = params;
    this.context = context;
    this.showProgress = showProgress;
  }
  

  @Override
  public final void onChunkResult(boolean success, String result, boolean cancelled) {

    // The local media file is removed first only when the upload was cancelled. A failed one
    // stays, since the chunk controller resends a chunk after a server error, and an uploaded one
    // stays until its message is sent, so a retry can upload it again.
    try {
      File file = new File(params.filePath);
      if (file.exists() && cancelled) {
        file.delete();
      }
    } catch (Exception e) {
      Log.e("MediaUploadController", "Error while removing media : ", e);
    }

    // Single-recipient uploads get an extra onSingleUploadCancelled call before the general
    // onUploadCancelled.
    if (cancelled) {
      if (controller.contact != null) {
        if (!params.hasMultipleRecipients()) {
          controller.contact.onSingleUploadCancelled(params.recipients);
        }
        controller.contact.onUploadCancelled(params.recipients);
      }
    } else {
      //track event "Message Sent"
      String trackingEvent = null;
      // The event is chosen by message type; for any other type the name stays null.
      if (params.type == MessageType.PHOTO) //Photo message
        trackingEvent = AnalyticsEvent.MESSAGE_SENT.getEventName();
      else if (params.type == MessageType.VIDEO) //Video message
        trackingEvent = AnalyticsEvent.MESSAGE_VIDEO_SENT.getEventName();
      else if (params.type == MessageType.TEXT) //Text message
        trackingEvent = AnalyticsEvent.MESSAGE_TEXT_SENT.getEventName();
      else if (params.type == MessageType.VOICE) //Voice message
        trackingEvent = AnalyticsEvent.MESSAGE_TEXTVIDEO_SENT.getEventName();

      TrackingHelper.trackEvent(context, trackingEvent);
      if (success) {
        // The server result becomes the upload token the message is sent with.
        params.uploadToken = result;
        MediaUploadController.sendMessage(controller, context, params, showProgress);
      } else {
        // in case of error we notify the user
        if (!NotificationsManager.getInstance().isActive() && result == null) {
          ScreenNavigator.showToastRes(context, R.string.server_is_down, Toast.LENGTH_SHORT);
        }
        MediaUploadController.sendUploadFailedBroadcast(false);
        // The failure is reported with the current upload token, which is unchanged here since it
        // is only set on success.
        MessageParams messageParams = //
            new MessageParams(params.type, params.uploadId, params.caption, params.recipients, params.chunkCount, params.uploadToken,
                params.filtered, params.filterUsage);

        MediaUploadController.reportMessageSent(messageParams, false);
      }

    }
  }
  
}
