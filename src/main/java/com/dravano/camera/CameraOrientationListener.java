/*
 * Turns orientation sensor angles into the activity's display orientation. When the combined value
 * changes and the angle has moved far enough from the last applied one, it calls
 * updateSurfaceDisplayOrientation.
 */
package com.dravano.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public final class CameraOrientationListener extends OrientationEventListener
{
    final CameraActivityImpl activity;

    public CameraOrientationListener(CameraActivityImpl workercameraactivity, Context context)
    {
        super(context);
        activity = workercameraactivity;
    }

    public final void onOrientationChanged(int i)
    {
        // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies nearly
        // flat.
        if(i != -1) {
            activity.currentOrientation = CameraActivityImpl.roundOrientation(i);
            int j = activity.currentOrientation + CameraUtil.getDisplayRotation(activity);
            // The surface is re-oriented only when the raw angle differs from the last applied one
            // by more than 10 degrees. Example: lastRotation 40 with a new angle of 48 is ignored,
            // even if j changed.
            if(activity.displayOrientation != j && Math.abs(activity.lastRotation - i) > 10) {
                activity.lastRotation = i;
                activity.displayOrientation = j;
                activity.updateSurfaceDisplayOrientation();
            }
        }
    }
}
