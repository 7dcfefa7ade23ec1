/*
 * Shows a two-button dialog telling the user an upload failed. The one click listener given starts
 * a fresh UploadJob for the same params through the controller and shows a short retrying toast.
 */
package com.dravano.mediauploadcontroller;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

/**
 * The Class UploadFailedDialogRunnable.
 */
final class UploadFailedDialogRunnable implements Runnable {

  /** The context. */
  final Context               context;
  
  /** The media upload controller. */
  final MediaUploadController controller;
  
  /** The params. */
  final UploadParams          params;

  /** Instantiates a new upload failed dialog runnable. */
  UploadFailedDialogRunnable(MediaUploadController controller, Context context, UploadParams params) {
    // The three fields are kept for the click listener, which runs later when the user taps.
    this.controller = controller;
    this.context = context;
    this.params = params;
  }

  @Override
  public final void run() {
    // Building and showing a dialog touches views, so run() must run on the UI thread.
    new TwoButtonDialog(context, //
        R.string.upload_failed_dialog, //
        R.string.upload_failed_cancel, //
        R.string.upload_failed_retry, //
        null, //
        new View.OnClickListener() { //
          @Override
          public final void onClick(View v) {
            // The retry reuses this runnable's params unchanged, with the controller's current
            // contact at the time of the tap.
            controller.startUpload(context, new UploadJob(controller.contact, params, false));
            CustomToast.create(context, R.string.upload_retrying, Toast.LENGTH_SHORT).show();
          }
        }).show();
  }
}
