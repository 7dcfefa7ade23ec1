/*
 * Feeds orientation sensor angles into VideoCameraManager. Each known angle is snapped to a
 * multiple of 90 with 50-degree hysteresis, then added to the display rotation to form
 * lastRotation.
 */
package com.dravano.camera;

import android.content.Context;
import android.view.OrientationEventListener;

final class OrientationTracker extends OrientationEventListener
{
	final VideoCameraManager owner;

	public OrientationTracker(VideoCameraManager videocameramanager, Context context)
	{
		super(context);
		owner = videocameramanager;
	}

	public final void onOrientationChanged(int i)
	{
		if(i == -1)
			return;
		owner.displayRotation = CameraUtil.roundOrientation(i, owner.displayRotation);
		// The sum is not reduced modulo 360: a device at 90 with display rotation 270 gives 360.
		i = owner.displayRotation + CameraUtil.getDisplayRotation(owner.activity);
		if(owner.lastRotation != i)
		{
			owner.lastRotation = i;
		}
	}
}
