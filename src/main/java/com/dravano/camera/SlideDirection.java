package com.dravano.camera;

/**
 * Axis of a panel slide.
 */
public final class SlideDirection
{
    public static final int NONE = 0;
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    private SlideDirection()
    {
    }
}
