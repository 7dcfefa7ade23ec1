/*
 * Wraps the failure raised when CameraHolder cannot open a camera, keeping the original cause.
 */
package com.dravano.camera;

public final class CameraOpenException extends Exception
{

    public CameraOpenException(Throwable throwable)
    {
        super(throwable);
    }
}
