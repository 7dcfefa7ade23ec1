/*
 * Detects a shake from accelerometer events. A reading counts when the summed axes differ from the
 * last counted reading by more than a threshold, and three counted readings, each within 200 ms of
 * the previous one and within 400 ms overall, fire the listener. One instance is shared per
 * process; start clears progress, sets the listener and registers for accelerometer updates, and
 * stop unregisters.
 */
package com.dravano.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector implements SensorEventListener {

    public boolean isDetected() {
        return detected;
    }

    private boolean detected;

    private static final Object lock = new Object();

    private ShakeListener listener;

    private SensorManager sensorManager;

    static private ShakeDetector instance;

    /**
     * The context from the first call is kept; later calls ignore their argument.
     */
    public static ShakeDetector getInstance(Context context) {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    instance = new ShakeDetector(context);
                }
            }
        }
        return instance;
    }

    private ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private static final int SHAKE_THRESHOLD = 10;
    private static final int SHAKE_COUNT = 3;
    private static final int SHAKE_INTERVAL = 200;
    /**
     * 200 * (3 - 1) = 400 ms, the span three counted readings must fit into.
     */
    private static final int SHAKE_DURATION = SHAKE_INTERVAL * (SHAKE_COUNT - 1);
    private long startTime = 0;
    private long lastShakeTime;
    private int shakeCount = 0;

    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;

    @Override
    public final void onSensorChanged(SensorEvent se) {

        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];
        // Compares axis sums, not each axis; after a reset the last values are 0, so a device at
        // rest with readings near 0, 0, 9.8 sums to about 9.8, under the threshold of 10.
        float acceleration = ((x + y + z) - lastX - lastY - lastZ);

        if (Math.abs(acceleration) > SHAKE_THRESHOLD) {
            long currentTime = System.currentTimeMillis();

            // The first strong reading after a reset opens the window, and because its gap is then
            // 0 it also counts as the first shake.
            if(startTime == 0) {
                startTime = currentTime;
                lastShakeTime = currentTime;
            }
            // A gap of 200 ms or more since the last counted reading discards all progress, and
            // that reading is not counted.
            if (currentTime - lastShakeTime < SHAKE_INTERVAL) {
                lastShakeTime = currentTime;
                shakeCount++;

                lastX = x;
                lastY = y;
                lastZ = z;

                long duration = currentTime - startTime;
                if (shakeCount >= SHAKE_COUNT && duration < SHAKE_DURATION) {
                    if(listener != null) {
                        listener.onShake();
                    }
                    // reset clears detected, so detected is set afterwards and stays true until
                    // the next reset.
                    reset();
                    detected = true;
                }
            } else {
                reset();
            }
        }
    }

    private void reset() {
        startTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;

        lastX = 0;
        lastY = 0;
        lastZ = 0;

        detected = false;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Unregisters only when sl equals the current listener; the listener field itself stays set.
     */
    public final void removeListener(ShakeListener sl) {
        if(listener != null) {
            if (listener.equals(sl)) {
                this.stop();
            }
        }
    }

    public final void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Clears any partial progress before registering at the SENSOR_DELAY_UI rate.
     */
    public final void start(ShakeListener listener) {
        reset();
        this.listener = listener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }
}
