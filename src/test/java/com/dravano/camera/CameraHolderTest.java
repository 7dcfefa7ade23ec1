/*
 * Checks the CameraHolder singleton: opening the same id twice returns one camera, opening another
 * id releases the camera already open, and close releases the current one. Robolectric's
 * ShadowCamera supplies a back camera at index 0 and a front camera at index 1 before each test
 * and clears them afterwards.
 */
package com.dravano.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {

    /**
     * The holder is a process-wide singleton, so a camera left open would carry into the next
     * test; closeCamera prevents this.
     */
    private final CameraHolder holder = CameraHolder.getInstance();

    @Before
    public void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A value that differs from the default lets the test confirm that getCameraInfos returns
        // the info registered at each index.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void closeCamera() {
        holder.close();
        // Clearing the registered cameras keeps the next test's addCameraInfo calls from piling
        // onto these ones.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void opensReusesAndReleasesTheCamera() throws Exception {
        Camera camera = holder.open(0);
        // A second open of id 0 gives back the held camera rather than opening a new one.
        assertSame(camera, holder.open(0));
        assertEquals(2, holder.getCameraInfos().length);
        assertEquals(270, holder.getCameraInfos()[1].orientation);

        Camera front = holder.open(1);
        assertNotSame(camera, front);
        // Opening id 1 has released the camera for id 0.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        holder.close();
        assertTrue(shadowOf(front).isReleased());
    }
}
