/*
 * Dispatches UI-thread messages to the camera activity. Codes 1 and 3 refresh the camera state, 2
 * marks the activity started, and 5 ends a touch gesture. Code 4 and unknown codes do nothing. On
 * code 5 the camera switches with a fade-out only if a press is still held, no fling has enabled
 * capture, and the capture controller is idle.
 */
package com.dravano.camera;

import android.os.Handler;
import android.os.Message;

public final class CameraHandler extends Handler
{
    final CameraActivityImpl activity;

    protected CameraHandler(CameraActivityImpl activity)
    {
        this.activity = activity;
    }

    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
          case 4: // '\004'
          default:
            return;

          case 1: // '\001'
            CameraActivityImpl.updateCameraState(activity);
            return;

          case 2: // '\002'
            activity.markStarted();
            return;

          case 3: // '\003'
            CameraActivityImpl.updateCameraState(activity);
            return;

          case 5: // '\005'
            if(activity.touchDown && !activity.captureEnabled && !activity.captureController.isBusy())
            {
                activity.captureController.switchCamera();
                activity.previewLayout.clearAnimation();
                activity.previewLayout.setAnimation(activity.fadeOutAnimation);
                activity.previewLayout.startAnimation(activity.fadeOutAnimation);
            }
            // Both flags are reset whether or not the switch ran, so each gesture starts from a
            // clean state. A fling sets captureEnabled, and that stops the next touch-up from
            // switching cameras.
            activity.captureEnabled = false;
            activity.touchDown = false;
            return;
        }
    }
}
