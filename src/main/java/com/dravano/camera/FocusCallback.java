package com.dravano.camera;

import com.dravano.camera.effects.ResultCallback;

public interface FocusCallback {
    void cancelFocus();

    /**
     * Applies the focus areas set on the camera parameters and starts an autofocus whose result
     * goes to the focus manager's onFocusResult.
     */
    void startFocus();

    /**
     * Called with null. Returning true returns the caller to idle.
     */
    boolean handleFocusResult(ResultCallback resultCallback);
}
