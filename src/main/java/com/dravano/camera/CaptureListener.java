/*
 * Callback pair marking the start and the end of a capture.
 */
package com.dravano.camera;

public interface CaptureListener
{

    void onCaptureStarted();
    void onCaptureFinished();
}
