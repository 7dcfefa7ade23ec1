/*
 * Initializes CameraUtil with the application instance when the app process starts.
 */
package com.dravano.camera;

import android.app.Application;

public class CameraAppImpl extends Application {

	@Override
    public void onCreate() { 
        super.onCreate();
        CameraUtil.init(this);
    }
}
