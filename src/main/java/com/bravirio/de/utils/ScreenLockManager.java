package com.bravirio.de.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.bravirio.de.widgets.ScreenLocker;

/**
 * Locks the call screen while the phone is held to the ear: when the proximity sensor reports
 * near and the listener has an earpiece call, the locker is shown after the delay; when the
 * sensor reports far or the call ends, it is hidden at once.
 */
public class ScreenLockManager implements SensorEventListener {

    public interface ScreenLockListener {
        boolean isCallActive();
    }

    private final ScreenLockListener listener;
    private final ScreenLocker locker;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private int delay = 500;
    private boolean near = false;

    public ScreenLockManager(Context context, ScreenLockListener listener, ScreenLocker locker) {
        this.listener = listener;
        this.locker = locker;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void start() {
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        near = false;
        refresh();
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * May be called from any thread (the SIP callbacks call it); the locker is changed on its own
     * thread.
     */
    public void refresh() {
        final boolean lock = near && listener.isCallActive();
        locker.post(new Runnable() {
            @Override
            public void run() {
                if (lock) {
                    locker.scheduleShow(delay);
                } else {
                    locker.cancelTimer();
                    locker.hide();
                }
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        near = event.values[0] < Math.min(event.sensor.getMaximumRange(), 5f);
        refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
