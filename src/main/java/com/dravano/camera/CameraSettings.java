package com.dravano.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;

import java.util.List;

/**
 * Camera settings kept in CameraPrefs: store versions, default video quality, the preferred
 * camera id and the picture size.
 */
final class CameraSettings
{
    static final String KEY_VERSION = "pref_version_key";
    static final String KEY_LOCAL_VERSION = "pref_local_version_key";
    static final String KEY_CAMERA_ID = "pref_camera_id_key";
    private static final int CURRENT_VERSION = 1;
    private static final int CURRENT_LOCAL_VERSION = 1;

    private CameraSettings()
    {
    }

    /**
     * A store from before the current version is cleared, then stamped with the version.
     */
    static void upgradeGlobalPreferences(SharedPreferences pref)
    {
        upgrade(pref, KEY_VERSION, CURRENT_VERSION);
    }

    static void upgradeLocalPreferences(SharedPreferences pref)
    {
        upgrade(pref, KEY_LOCAL_VERSION, CURRENT_LOCAL_VERSION);
    }

    private static void upgrade(SharedPreferences pref, String versionKey, int version)
    {
        if (pref.getInt(versionKey, 0) < version)
            pref.edit().clear().putInt(versionKey, version).apply();
    }

    /**
     * The given quality when the camera has a profile for it, else CamcorderProfile.QUALITY_HIGH,
     * which every camera has.
     */
    static String getDefaultVideoQuality(int cameraId, String defaultQuality)
    {
        if (CamcorderProfile.hasProfile(cameraId, Integer.parseInt(defaultQuality)))
            return defaultQuality;
        return Integer.toString(CamcorderProfile.QUALITY_HIGH);
    }

    static void writePreferredCameraId(CameraPrefs pref, int cameraId)
    {
        pref.getGlobal().edit().putString(KEY_CAMERA_ID, Integer.toString(cameraId)).apply();
    }

    /**
     * The stored id, or 0 when none is stored or the device has no camera of that id.
     */
    static int readPreferredCameraId(CameraPrefs pref, int cameraCount)
    {
        int id = Integer.parseInt(pref.getGlobal().getString(KEY_CAMERA_ID, "0"));
        return id < cameraCount ? id : 0;
    }

    /**
     * Picks the largest supported picture size, sets it and stores it as "WxH" under key in the
     * current camera's store.
     */
    static void initialPictureSize(Context context, Camera.Parameters parameters, String key)
    {
        List<Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null || supported.isEmpty())
            return;
        Size largest = supported.get(0);
        for (Size size : supported)
        {
            if (size.width * size.height > largest.width * largest.height)
                largest = size;
        }
        parameters.setPictureSize(largest.width, largest.height);
        SharedPreferences local = CameraPrefs.get(context).getLocal();
        if (local != null)
            local.edit().putString(key, largest.width + "x" + largest.height).apply();
    }

    /**
     * Applies a "WxH" size when the camera supports it; false otherwise.
     */
    static boolean setPictureSize(String candidate, List<Size> supported, Camera.Parameters parameters)
    {
        int index = candidate.indexOf('x');
        if (index == -1)
            return false;
        int width = Integer.parseInt(candidate.substring(0, index));
        int height = Integer.parseInt(candidate.substring(index + 1));
        for (Size size : supported)
        {
            if (size.width == width && size.height == height)
            {
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }
}
