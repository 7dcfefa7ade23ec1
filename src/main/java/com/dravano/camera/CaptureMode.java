package com.dravano.camera;

/**
 * Holds capture mode constants; photo is the only listed mode.
 */
public final class CaptureMode
{
    public static final int PHOTO = 1;
    private static final int[] VALUES = {
        PHOTO
    };
    protected CaptureMode()
    {
    }
}
