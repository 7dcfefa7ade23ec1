/*
 * Tests the picture-size choice and the preferred camera id in CameraSettings, both stored in
 * CameraPrefs. The preferences are scoped to a camera id set with setLocalId, so a value written
 * for one camera is not seen under another.
 */
package com.dravano.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * The preference key under which the chosen picture size is stored.
     */
    private static final String KEY = "pref_camera_picturesize_key";

    @Test
    public void pictureSizeIsChosenAndKeptPerCamera() {
        Application context = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Three sizes whose areas are 307200, 1920000 and 1228800. The test expects 1600x1200, the
        // largest, even though it is neither first nor last in the list.
        parameters.set("picture-size-values", "640x480,1600x1200,1280x960");
        CameraPrefs prefs = CameraPrefs.get(context);

        prefs.setLocalId(context, 0);
        CameraSettings.initialPictureSize(context, parameters, KEY);
        assertEquals(1600, parameters.getPictureSize().width);
        // The chosen size is stored in the form "WIDTHxHEIGHT".
        assertEquals("1600x1200", prefs.getString(KEY, null));

        prefs.setLocalId(context, 1);
        // Under camera 1 the size stored for camera 0 is not visible.
        assertNull(prefs.getString(KEY, null));
        // 640x480 is one of the supported sizes, and the parameters take it.
        CameraSettings.setPictureSize("640x480", parameters.getSupportedPictureSizes(), parameters);
        assertEquals(640, parameters.getPictureSize().width);
    }

    @Test
    public void preferredCameraSurvivesUnlessTheDeviceLacksIt() {
        CameraPrefs prefs = CameraPrefs.get(RuntimeEnvironment.getApplication());
        CameraSettings.writePreferredCameraId(prefs, 1);
        // With two cameras, id 1 exists and is read back.
        assertEquals(1, CameraSettings.readPreferredCameraId(prefs, 2));
        // With only one camera, the stored id 1 is out of range and 0 is returned instead.
        assertEquals(0, CameraSettings.readPreferredCameraId(prefs, 1));
    }
}
