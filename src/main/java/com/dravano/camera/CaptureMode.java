/*
 * Integer constants for photo and video capture; PHOTO is the default and the only entry in
 * VALUES.
 */
package com.dravano.camera;

public final class CaptureMode
{
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;
    public static final int DEFAULT = PHOTO;
    private static final int[] VALUES = {
        PHOTO
    };
    protected CaptureMode()
    {
    }
}
