package com.dravano.camera;

import com.dravano.camera.effects.ResultCallback;

public interface FocusCallback {
    void cancelFocus();

    /**
     * Called with null. Returning true returns the caller to idle.
     */
    boolean handleFocusResult(ResultCallback resultCallback);
}
