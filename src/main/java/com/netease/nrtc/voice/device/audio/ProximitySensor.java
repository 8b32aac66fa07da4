package com.netease.nrtc.voice.device.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.netease.yunxin.base.trace.Trace;

/**
 * Tells whether something (an ear) is near the screen, from the proximity sensor.
 */
class ProximitySensor implements SensorEventListener {
    private static final String TAG = "ProximitySensor";

    /**
     * Gets each change while it says it is enabled.
     */
    interface Listener {
        void onSensorChanged(boolean near);

        boolean isEnabled();
    }

    private final SensorManager sensorManager;
    private final Listener listener;
    private Sensor sensor;

    ProximitySensor(Context context, Listener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    /**
     * False when the device has no proximity sensor.
     */
    boolean start() {
        // The sensor is looked up once and kept across stop and start.
        if (sensor == null && sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (sensor == null) {
            Trace.w(TAG, "no proximity sensor");
            return false;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    void stop() {
        if (sensor != null) {
            // The sensor is only set through sensorManager, so sensorManager is not null here.
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive while the listener is disabled are dropped, not saved for later.
        if (!listener.isEnabled()) {
            return;
        }
        // The sensor reports a distance; anything short of its range counts as near.
        boolean near = event.values[0] < sensor.getMaximumRange();
        Trace.i(TAG, "proximity near: " + near);
        listener.onSensorChanged(near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
