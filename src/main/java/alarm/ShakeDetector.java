/*
 * Reports a shake when the accelerometer sees four strong jolts in one quick burst. start
 * registers for accelerometer events and stop unregisters. setListener must come before any shake,
 * because onShake is called without a null check. The counting state lives in the fields, and
 * reset clears it after each shake or broken burst.
 */
package alarm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private ShakeListener listener;
    private SensorManager sensorManager;

    private long firstShakeTime = 0;
    private int shakeCount = 0;
    private long lastShakeTime;
    private float lastX = 0f;
    private float lastY = 0f;
    private float lastZ = 0f;

    public interface ShakeListener {
        public void onShake();
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private void reset() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0f;
        lastY = 0f;
        lastZ = 0f;
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares the sum of the three axes with the sum saved at the last counted jolt, so axes
        // moving in opposite directions can cancel out. Readings under the threshold of 10 leave
        // all state unchanged.
        float delta = (x + y + z) - lastX - lastY - lastZ;

        if (Math.abs(delta) > 10) {
            long currentTime = System.currentTimeMillis();

            if (firstShakeTime == 0) {
                firstShakeTime = currentTime;
                lastShakeTime = currentTime;
            }

            // Each jolt must come within 200 ms of the previous one, or it resets the state
            // without being counted. The first jolt sets both times to now and counts as 1. Jolts
            // at 0, 120, 250 and 360 ms fire onShake.
            if (currentTime - lastShakeTime < 200) {
                lastShakeTime = currentTime;
                shakeCount++;

                lastX = x;
                lastY = y;
                lastZ = z;

                if (shakeCount >= 4 && currentTime - firstShakeTime < 200 * 2) {
                    listener.onShake();
                    reset();
                } else if (currentTime - firstShakeTime >= 200 * 2) {
                    // A burst that outlasts 400 ms can never count, so the next jolt starts anew.
                    reset();
                }
            } else {
                reset();
            }
        }
    }
}
