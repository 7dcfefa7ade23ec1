package com.dravano.camera;

import android.view.ViewGroup;

import com.priberio.mirage.app.MirageFragmentActivity;

/**
 * Contract between the camera code and the activity that hosts the preview: preview layout and
 * size, device orientation and UI updates.
 */
public abstract class CameraActivity
        extends MirageFragmentActivity {

    /**
     * Gets the layout that holds the camera preview.
     */
    public abstract CameraPreviewRelativeLayout getPreviewLayout();

    /**
     * Called to set preview size.
     */
    public abstract void setPreviewSize(int width, int height);

    /**
     * Gets the current device orientation.
     */
    public abstract int getOrientation();

    /**
     * Gets the view group that contains the camera preview.
     */
    public abstract ViewGroup getCameraContainer();


    /**
     * Requests an update of the camera UI.
     */
    public abstract void requestUiUpdate();

    /**
     * Called, possibly off the UI thread, when the recorder failed to start; the camera UI is
     * brought up to date.
     */
    public void onRecordingError() {
        requestUiUpdate();
    }
}
