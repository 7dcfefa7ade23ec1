/*
 * Stores the wall-clock time of the raw picture callback in lastPauseTime. A nonzero value makes
 * JpegPictureCallback measure its timing from this point.
 */
package com.dravano.camera;

import android.hardware.Camera;

public final class RawPictureCallback
    implements Camera.PictureCallback
{

    final VideoCameraManager owner;

    public RawPictureCallback(VideoCameraManager videocameramanager)
    {
        owner = videocameramanager;
    }

    public final void onPictureTaken(byte abyte[], Camera camera)
    {
        owner.lastPauseTime = System.currentTimeMillis();
    }
}
