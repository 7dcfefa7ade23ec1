/*
 * Records the wall-clock time of the postview callback as lastStopTime. JpegPictureCallback uses
 * it when lastPauseTime is zero.
 */
package com.dravano.camera;

import android.hardware.Camera;

public final class PostviewCallback
    implements Camera.PictureCallback
{
    final VideoCameraManager owner;

    public PostviewCallback(VideoCameraManager videocameramanager)
    {
        owner = videocameramanager;
    }

    public final void onPictureTaken(byte abyte[], Camera camera)
    {
        owner.lastStopTime = System.currentTimeMillis();
    }
}
