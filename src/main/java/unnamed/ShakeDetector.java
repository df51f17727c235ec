/*
 * Turns accelerometer readings into shake callbacks. register looks up the default accelerometer,
 * picks the threshold and the required shake count, and subscribes this object. onSensorChanged
 * then samples at most once per interval, filters each reading and counts strong samples, calling
 * listener.onShake when the count reaches requiredShakes. unregister stops delivery. The filter
 * state, the counter and the timestamp persist across events, and neither register nor unregister
 * resets them.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public final class ShakeDetector implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private ShakeListener listener;
    private int threshold;
    private int requiredShakes;
    private int intervalMillis;
    private int shakeCount;
    private long timestamp;
    private float[] deltaValues;
    private float[] smoothedValues;
    
    public ShakeDetector(final Context context, final ShakeListener listener) {
        super();
        // register overwrites both threshold and requiredShakes whenever it finds an
        // accelerometer.
        this.threshold = 6;
        this.requiredShakes = 5;
        this.intervalMillis = 100;
        this.smoothedValues = new float[] { 0.0f, 0.0f, 0.0f };
        this.deltaValues = new float[] { 0.0f, 0.0f, 0.0f };
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    public final void onSensorChanged(final SensorEvent sensorEvent) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Events closer than intervalMillis (100 ms) to the last processed one are dropped.
        // timestamp starts at 0, so the first event always passes.
        if (currentTimeMillis - this.timestamp >= intervalMillis) {
            this.timestamp = currentTimeMillis;
            // low-pass filter isolates gravity; the remainder is the linear acceleration
            this.smoothedValues[0] = this.smoothedValues[0] * 0.8f + sensorEvent.values[0] * 0.19999999f;
            this.smoothedValues[1] = this.smoothedValues[1] * 0.8f + sensorEvent.values[1] * 0.19999999f;
            this.smoothedValues[2] = this.smoothedValues[2] * 0.8f + sensorEvent.values[2] * 0.19999999f;
            this.deltaValues[0] = sensorEvent.values[0] - this.smoothedValues[0];
            this.deltaValues[1] = sensorEvent.values[1] - this.smoothedValues[1];
            this.deltaValues[2] = sensorEvent.values[2] - this.smoothedValues[2];
            // n is the largest signed delta, not the largest magnitude. With deltas (-8, 0.1,
            // 0.2), n is 0.2, so strong movement in a negative direction alone does not count.
            float n = this.deltaValues[0];
            if (this.deltaValues[1] > n) {
                n = this.deltaValues[1];
            }
            if (this.deltaValues[2] > n) {
                n = this.deltaValues[2];
            }
            // The cast truncates toward zero: 6.9 becomes 6 and -0.5 becomes 0. A maximum at or
            // below -1.0 gives a negative n2 and leaves the counter unchanged.
            final int n2 = (int)n;
            // Each weak sample lowers the count by one, never below zero. Worked example at rest
            // with 9.8 on z: smoothed z runs 1.96, 3.53, 4.78, so the deltas are 7.84, 6.27 and
            // 5.02. With threshold 6 the count goes 1, 2, 1 and then keeps falling, so gravity
            // alone never fires.
            if (n2 >= 0 && n2 < this.threshold) {
                if (this.shakeCount > 0) {
                    this.shakeCount--;
                }
            }
            else if (n2 >= this.threshold && ++this.shakeCount == this.requiredShakes) {
                this.listener.onShake();
                this.shakeCount = 0;
            }
        }
    }
    
    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int n) {
    }
    
    public final void register() {
        this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            // Without a sensor manager or accelerometer, no listener is registered and onShake
            // never fires.
            final Sensor defaultSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (defaultSensor != null) {
                // One specific accelerometer name on one device model gets threshold 5 with 5
                // shakes, and only when both strings match. Every other accelerometer uses 6 and
                // 6.
                if (defaultSensor.getName().equals("LSM330DLC 3-axis Accelerometer") && Build.MODEL.equals("GT-I9300")) {
                    this.threshold = 5;
                    this.requiredShakes = 5;
                }
                else {
                    this.threshold = 6;
                    this.requiredShakes = 6;
                }
                // SENSOR_DELAY_GAME delivers events faster than every 100 ms, so the interval
                // check in onSensorChanged does the actual throttling.
                this.sensorManager.registerListener((SensorEventListener)this, defaultSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }
    
    /**
     * Only register sets sensorManager, so calling this before register does nothing.
     */
    public final void unregister() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener((SensorEventListener)this);
        }
    }
}
