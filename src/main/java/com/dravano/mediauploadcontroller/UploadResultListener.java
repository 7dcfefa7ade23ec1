package com.dravano.mediauploadcontroller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dravano.application.GlobalContext;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.MessageParams;
import com.dravano.api.request.MessageType;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.AuthResponse;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.TwoImageButtonDialog;
import com.dravano.config3.Analytics;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;

import java.util.List;

/**
 * The Class UploadResultListener.
 */
final class UploadResultListener implements ResultListener {

  /** The media upload controller. */
  final MediaUploadController controller;
  
  /** The context. */
  final Context               context;
  
  /** The params. */
  final UploadParams          params;
  
  /** The message params. */
  final MessageParams         messageParams;
  
  /** The show progress. */
  final boolean               showProgress;
  
  /**
   * Instantiates a new upload result listener.
   *
   * @param controller the controller
   * @param params the upload params to get recipients
   * @param context the context
   * @param showProgress the show progress
   * @param messageParams the message params
   */
  UploadResultListener(MediaUploadController controller, UploadParams params, Context context, boolean showProgress,
      MessageParams messageParams) {
    this.controller = controller;
    this.params = params;
    this.context = context;
    this.showProgress = showProgress;
    this.messageParams = messageParams;
  }

  /**
   * A null response counts as failure, and is checked before dereferencing.
   */
  @Override
  public final void onResult(BaseResult res) {
    final AuthResponse response = (AuthResponse) res;
    boolean success = (response != null && response.success);
    // The sent message's media file is no longer needed; a failed one stays for the retry.
    if (success) new java.io.File(params.filePath).delete();
    // Service contacts with a response are shared through their service, whatever the success value.
    if (response != null && ServiceContactsManager.getInstance().containsContact(params.getFirstRecipient())) {

      ServiceEntry service = ServiceContactsManager.getInstance().getService(((Message3) params.getFirstRecipient()).getUrl2());
      MediaUploadController.broadcastServiceMessage(service, response.userId, params.getFirstRecipient());

    } else if (success && response.valid) {

      // determine whether the contact is a phone contact
      if (!(params.getFirstRecipient() instanceof MutableContact)) {
        // Returns early, skipping the group touch, broadcast and reportMessageSent at the end of
        // this method.
        return;
      }

      // determine if the phone contact holds a phone number
      List<String> phoneNumbers = ((MutableContact) params.getFirstRecipient()).getPhoneNumbers();
      if (phoneNumbers != null && !phoneNumbers.isEmpty()) {

        String sms_body = context.getString(R.string.sms_body);

        String photoTxt;
        if (params.type == MessageType.PHOTO) //Photo message
          photoTxt = "photo";
        else if (params.type == MessageType.VIDEO) //Video message
          photoTxt = "video";
        else if (params.type == MessageType.TEXT) //Text message
          photoTxt = "text message";
        else // Voice message
          photoTxt = "voice message";

        String uri = response.userId;
        // Fills the SMS template, replacing the type placeholder with the media word and the link
        // placeholder with response.userId.
        String messageBody = StringUtils.replaceAll(sms_body, new StringPair("{photo/video/text/audio}", photoTxt), new StringPair("[link]", uri));

        // The flag is set while an activity is resumed, so it means in the foreground: the SMS is
        // then sent from that activity without asking; otherwise, with showProgress, the user is
        // prompted instead.
        if (GlobalContext.isInForeground()) {
          // send the SMS directly
          Analytics.sendSms((Activity) context, phoneNumbers, messageBody);
        } else if (showProgress) {
          // prompt the user to send an SMS
          MediaUploadController.openHomeScreenAndSendSms(context, messageBody, phoneNumbers);
          // Also returns early, so the final broadcast and reportMessageSent are not sent on this
          // path.
          return;
        }
      }

    } else if (success && !response.credentials.confirmed) {
      
      MediaUploadController.broadcastSendMediaSuccess(messageParams.recipients);

    } else if (!success && response != null) {

      // An empty error text shows the generic upload-failed dialog; otherwise only code 505 shows
      // the server's error message.
      if (TextUtils.isEmpty(response.error)) {
        MediaUploadController.showUploadFailedNotification(controller, context, params);
      } else {
        switch (response.errorCode) {
        case 505:
          ((Activity) context).runOnUiThread(new SafeRunnable() {
            @Override
            public final void execute() {
              new TwoImageButtonDialog(context, 0, response.error, R.drawable.popup_done, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
              }, null).show();
            }
          });
          break;

        default:
          break;
        }
      }
    }

    // On success for a group, marks the sender as a group member and saves the group.
    if (success && params.hasMultipleRecipients() && params.getFirstRecipient() instanceof Group) {
      ContactRepository cr = ContactRepository.getInstance();
      Group group = (Group) params.getFirstRecipient();
      group.touchMember((Message3) cr.getSelfContact());
      cr.saveGroup(group);
    }
    // Reached on every path except the two early returns above.
    MediaUploadController.sendUploadFailedBroadcast(success);
    MediaUploadController.reportMessageSent(messageParams, success);
  }
}
