/*
 * On the shutter event, records startTime and sets stopTime to startTime minus frameTime. Example:
 * 5000 minus 33 gives 4967. It then tells the owner's preview-ready listener that the surface is
 * ready.
 */
package com.dravano.camera;

import android.hardware.Camera;

public final class ShutterTimeCallback
        implements Camera.ShutterCallback
{
    final VideoCameraManager owner;

    public ShutterTimeCallback(VideoCameraManager videocameramanager)
    {
        owner = videocameramanager;
    }

    public final void onShutter()
    {
        owner.startTime = System.currentTimeMillis();
        owner.stopTime = owner.startTime - owner.frameTime;
        owner.previewReadyListener.onSurfaceReady();
    }
}
