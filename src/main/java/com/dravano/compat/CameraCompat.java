/*
 * Looks up several camera, recording and view methods by reflection once, when the class loads, so
 * the code still loads on platforms that lack them. Each lookup that fails leaves its field null.
 * getNumberOfCameras calls its looked-up method only when the field is set.
 */
package com.dravano.compat;

import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;

import java.lang.reflect.Method;

public final class CameraCompat {
  /**
   * Static handles filled by the static initializer; a null field means the lookup failed.
   */
  private static Method getNumberOfCamerasMethod;
  private static Method getCamcorderProfileMethod;
  private static Method setOrientationHintMethod;
  private static Method openCameraWithIdMethod;
  private static Method openCameraMethod;
  private static Method getCameraInfoMethod;
  private static Method setLayerTypeMethod;
  
  static {
    try {
      getNumberOfCamerasMethod = Camera.class.getMethod("getNumberOfCameras");
    } catch (NoSuchMethodException e) {
    }
    
    try {
      getCamcorderProfileMethod = CamcorderProfile.class.getMethod("get", int.class, int.class);
    } catch (NoSuchMethodException e) {
    }
    
    try {
      setOrientationHintMethod = MediaRecorder.class.getMethod("setOrientationHint", int.class);
    } catch (NoSuchMethodException e) {
    }
    
    try {
      openCameraWithIdMethod = Camera.class.getMethod("open", int.class);
    } catch (NoSuchMethodException e) {
    }
    
    try {
      openCameraMethod = Camera.class.getMethod("open");
    } catch (NoSuchMethodException e) {
    }    
    
    // This lookup catches any Throwable, not only NoSuchMethodException, so any error raised while
    // resolving it leaves the field null.
    try {
      getCameraInfoMethod = Camera.class.getMethod("getCameraInfo", int.class, Camera.CameraInfo.class);
    } catch (Throwable e) {
    }    
    
    try {
    	setLayerTypeMethod= View.class.getMethod("setLayerType", int.class, Paint.class);
    } catch (NoSuchMethodException e) {
    }
  }
  
  public static int getNumberOfCameras() {
    int result = 1; // default when the method is unavailable
    if (getNumberOfCamerasMethod != null) {
      try {
        // The receiver is null because getNumberOfCameras is static; the boxed Integer result is
        // unboxed into the int.
        result = (Integer) getNumberOfCamerasMethod.invoke(null);
      } catch (Exception e) {
        // keep the default of 1 if the call fails
      }
    }
    return result;
  }
}
