package com.dravano.camera;

/**
 * Told when the preview surface can take camera frames.
 */
public interface PreviewReadyListener
{
    void onSurfaceReady();
}
