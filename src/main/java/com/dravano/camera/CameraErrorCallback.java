package com.dravano.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Logs the errors the camera service reports for the open camera.
 */
public final class CameraErrorCallback implements Camera.ErrorCallback
{
    @Override
    public void onError(int error, Camera camera)
    {
        Log.e("CameraErrorCallback", "Got camera error callback. error=" + error);
    }
}
