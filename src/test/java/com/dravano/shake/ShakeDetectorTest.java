/*
 * Checks ShakeDetector against a fake accelerometer added to Robolectric's sensor manager:
 * starting with a listener registers the detector for that sensor, three alternating x readings
 * fire onShake once and set the detected flag only after the last, and removing the listener
 * unregisters the detector.
 */
package com.dravano.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private int shakes;

    @Test
    public void threeQuickJoltsMakeAShake() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before start so there is an accelerometer for the detector to
        // register with.
        sensors.addSensor(accelerometer);
        ShakeDetector detector = ShakeDetector.getInstance(context);
        ShakeListener listener = new ShakeListener() {
            @Override
            public void onShake() {
                shakes++;
            }
        };
        detector.start(listener);
        assertTrue(sensors.hasListener(detector, accelerometer));

        float[][] jolts = {{15, 0, 0}, {-15, 0, 0}, {15, 0, 0}};
        for (float[] values : jolts) {
            // Checked before each reading, so the flag stays false through the first two.
            assertFalse(detector.isDetected());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        assertEquals(1, shakes);
        assertTrue(detector.isDetected());

        detector.removeListener(listener);
        // With its one listener gone, the detector is registered for no sensor at all.
        assertFalse(sensors.hasListener(detector));
    }
}
