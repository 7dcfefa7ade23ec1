/*
 * Receives the final JPEG from a picture capture and restarts the preview at once. It then saves
 * the picture on the AsyncTask thread pool, off the callback thread. The background task computes
 * timing values from the timestamps set by the raw and postview callbacks. It saves through the
 * owner's ImageSaver, checks storage, reports the saved Uri and schedules a focus retry.
 */
package com.dravano.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

import com.dravano.ui.SafeRunnable;

public final class JpegPictureCallback
    implements Camera.PictureCallback
{

    final VideoCameraManager owner;

    public JpegPictureCallback(VideoCameraManager videocameramanager)
    {
        owner = videocameramanager;
    }

    public final void onPictureTaken(final byte[] jpegData, Camera camera)
    {
        owner.stopPending = false;
        // Preview restart failures are ignored, so the picture is still saved.
        try {owner.startPreview2();} catch(Exception e) {};
        // After the owner is destroyed the data is dropped and nothing is saved.
        if(owner.destroyed)
            return;
        final byte data[] = jpegData;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new SafeRunnable() {
            public void execute() {
                // A nonzero lastPauseTime from RawPictureCallback is used first; otherwise
                // lastStopTime from PostviewCallback is used. Example: startTime 1000,
                // lastPauseTime 1300, pendingDelay 1500 gives pendingElapsed 300 and pendingTotal
                // 200.
                if(owner.lastPauseTime != 0L) {
                    owner.pendingElapsed = owner.lastPauseTime - owner.startTime;
                    owner.pendingTotal = owner.pendingDelay - owner.lastPauseTime;
                } else
                {
                    owner.pendingElapsed = owner.lastStopTime - owner.startTime;
                    owner.pendingTotal = owner.pendingDelay - owner.lastStopTime;
                }
                (new StringBuilder("mPictureDisplayedToJpegCallbackTime = ")).append(owner.pendingTotal).append("ms");
                owner.imageProcessor.saveJpeg(data);
                owner.checkStorage();
                if(owner.resultCallback != null) {
                    // The Uri is null when saving failed.
                    owner.resultCallback.onUriResult(owner.imageProcessor.getSavedUri());
                }
                owner.scheduleFocusRetry();
            }
        });
    }
}
