/*
 * Checked exception thrown by CameraUtil.openCamera when device policy disables the camera.
 */
package com.dravano.camera;

public final class CameraDisabledException extends Exception
{

    public CameraDisabledException()
    {
    }
}
