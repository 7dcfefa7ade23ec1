package com.dravano.camera;

/**
 * The camera screen's side of a camera switch: its main views hide when the switch starts and
 * come back after a delayed refresh when it ends.
 */
public interface CameraControllerListener extends CaptureListener
{
    void hideMainViews();

    void scheduleDelayedRefresh();

    @Override
    default void onCaptureStarted()
    {
        hideMainViews();
    }

    @Override
    default void onCaptureFinished()
    {
        scheduleDelayedRefresh();
    }
}
