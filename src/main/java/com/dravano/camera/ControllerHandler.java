package com.dravano.camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of a camera controller's message handler; messages run on the main thread, whichever
 * thread sends them.
 */
class ControllerHandler extends Handler
{
    ControllerHandler(AbstractCameraController controller)
    {
        super(Looper.getMainLooper());
    }
}
