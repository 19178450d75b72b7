/*
 * Detects a shake from accelerometer readings and reports it through OnShakeListener. A reading
 * whose summed-axis change against the last counted reading exceeds MIN_FORCE counts as a
 * direction change. Four such changes, each within 200 ms of the one before and ending within 400
 * ms of the first, fire onShake, and the state is then reset. start registers for the
 * accelerometer at UI rate and stop unregisters; setOnShakeListener must be called first, since
 * onShake is invoked without a null check.
 */
package com.obrevo.leddigitalclock.module.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {

    /**
     * Longest gap, in milliseconds, allowed between counted changes.
     */
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
    /**
     * Milliseconds from the first counted change within which the fourth must arrive.
     */
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
    private static final int MIN_DIRECTION_CHANGE_COUNT = 4;
    /**
     * Threshold on the change in x + y + z, in the accelerometer's m/s² units.
     */
    private static final int MIN_FORCE = 10;
    private long mFirstDirectionChangeTime = 0;
    private int mDirectionChangeCount = 0;
    private OnShakeListener mShakeListener;
    private long mLastDirectionChangeTime;
    private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f;
    private SensorManager mSensorManager;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Reset the shake parameters (used internally)
     */
    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = lastY = lastZ = 0.0f;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Only the sum of the axes is compared, so opposite changes can cancel out: x rising by 6
        // while y falls by 6 gives 0.
        float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
        if (totalMovement > MIN_FORCE) {
            // get time
            long now = System.currentTimeMillis();
            // is that the first direction change

            if (mFirstDirectionChangeTime == 0) {
                mFirstDirectionChangeTime = now;
                mLastDirectionChangeTime = now;
            }

            // Readings at 0, 100, 180 and 290 ms have gaps of 0, 100, 80 and 110, all under 200,
            // and the fourth arrives at 290 < 400, so a shake fires.
            long lastChangeWasAgo = now - mLastDirectionChangeTime;
            // it has to be that fast
            if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {

                mLastDirectionChangeTime = now;
                mDirectionChangeCount++;

                // The baseline moves only on counted readings.
                lastX = x;
                lastY = y;
                lastZ = z;
                // enough direction changes?
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE_COUNT) {

                    // check total duration
                    long totalDuration = now - mFirstDirectionChangeTime;
                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {

                        mShakeListener.onShake();

                        resetShakeParameters();
                    } else {
                        // Too slow a burst can never count, so the next movement starts anew.
                        resetShakeParameters();
                    }
                }
            } else {
                // A long gap resets the baseline to zero and drops the current reading, so the
                // next strong reading starts a new burst.
                resetShakeParameters();
            }
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    /**
     * Start listening to events.
     */
    public void start() {
        // register this class as a listener for the accelerometer sensor
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stop listening to sensors.
     */
    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Callback for shake event.
     */
    public interface OnShakeListener {
        void onShake();
    }
}
