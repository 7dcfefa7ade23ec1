/*
 * Handles gestures on the camera activity. A double tap clears the touch flag and calls
 * setupCamera. A fling enables capture mode and cycles the camera effect in the direction of the
 * swipe, then shows the new filter name. onDown returns true so the detector keeps delivering the
 * rest of each gesture.
 */
package com.dravano.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dravano.config3.ScreenMetrics;

final class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    final CameraActivityImpl activity;

    private GestureListener(CameraActivityImpl cameraactivityimpl)
    {
        activity = cameraactivityimpl;
    }

    GestureListener(CameraActivityImpl cameraactivityimpl, byte byte0)
    {
        this(cameraactivityimpl);
    }

    public final boolean onDoubleTap(MotionEvent motionevent)
    {
        activity.touchDown = false;
        activity.setupCamera();
        return true;
    }

    public final boolean onDown(MotionEvent motionevent)
    {
        return true;
    }

    public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        boolean flag = false;
            // Setting captureEnabled makes CameraHandler skip its camera switch when the touch
            // ends.
            activity.captureEnabled = true;
            float f2;
            // With no start event, the horizontal screen centre is the reference. A fling ending
            // left of it sets flag: start x 600, end x 200 gives true.
            if(motionevent == null)
                f2 = ScreenMetrics.screenWidth / 2;
            else
                f2 = motionevent.getRawX();
            if(motionevent1.getRawX() < f2)
                flag = true;
            // Without a controller or settings the effect is not cycled, but captureEnabled stays
            // set.
            if(activity.captureController != null && activity.cameraSettings != null)
                activity.captureController.showFilterName(activity.cameraSettings.cycleEffect(flag), flag);
        return super.onFling(motionevent, motionevent1, f, f1);
    }
}
