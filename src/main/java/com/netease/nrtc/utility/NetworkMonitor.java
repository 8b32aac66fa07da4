/*
 * Turns accelerometer readings into a device rotation from 0 to 3 and reports each change to a
 * subclass through onOrientationChanged. start registers the inner OrientationDetector with the
 * sensor service so callbacks arrive on the given handler, stop unregisters it, and both also
 * switch VideoUtils window-orientation monitoring on or off. Each sensor event is low-pass
 * filtered, turned into a tilt angle and an azimuth, checked against per-rotation tilt ranges and
 * a margin around the last reported rotation, and then held as a candidate until timing checks
 * pass. One lock guards both the enabled flag and all detector state, including lastOrientation,
 * which the detector writes into this outer class.
 */
package com.netease.nrtc.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.yunxin.base.trace.Trace;

public abstract class NetworkMonitor {
    /**
     * Held by start, stop and every sensor callback, so enabling, disabling and detector updates
     * never interleave.
     */
    private final Object lock;
    private boolean enabled;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Last rotation the detector settled on, or -1 before any; enoughSensorRuler uses it to
     * require extra margin before moving to a neighbouring rotation, and reset does not clear it.
     */
    private int lastOrientation;
    private OrientationListenerBase listener;
    /**
     * Sampling rate passed to registerListener; the public constructor uses SENSOR_DELAY_UI.
     */
    private int sensorDelay;
    /**
     * Handler passed to registerListener, so sensor events and onOrientationChanged run on its
     * thread.
     */
    private Handler handler;

    public NetworkMonitor(Context context, Handler handler) {
        this(context, handler, SensorManager.SENSOR_DELAY_UI);
    }

    private NetworkMonitor(Context context, Handler handler, int delay) {
        this.lastOrientation = -1;
        this.lock = new Object();
        this.handler = handler;
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorDelay = delay;
        // listener is still null at this point in a new object, so the detector is built whenever
        // a default sensor is found.
        if (this.listener == null) {
            this.accelerometer = this.sensorManager.getDefaultSensor(1);
            // Without a sensor, listener stays null and start and stop log and return before
            // touching it.
            if (this.accelerometer != null) {
                this.listener = new OrientationDetector(context);
            }
        }
    }

    /**
     * Repeated calls while enabled register nothing again; reset runs first so the first event of
     * a new session is treated as a fresh start.
     */
    public void start() {
        synchronized (this.lock) {
            if (this.accelerometer == null) {
                Trace.e("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                return;
            }

            if (!this.enabled) {
                this.listener.reset();
                this.sensorManager.registerListener(this.listener, this.accelerometer, this.sensorDelay, this.handler);
                this.enabled = true;
            }
        }
        // Runs outside the lock and only when a sensor exists, because the early return skips it.
        VideoUtils.enableMonitorWindowOrientation(true);
    }

    /**
     * Receives a rotation from 0 to 3, only when it differs from the previous value of rotation,
     * and is called after the lock is released.
     */
    public abstract void onOrientationChanged(int orientation);

    /**
     * Repeated calls while disabled unregister nothing; like start, the VideoUtils call is skipped
     * when no sensor exists.
     */
    public void stop() {
        synchronized (this.lock) {
            if (this.accelerometer == null) {
                Trace.e("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
                return;
            }

            if (this.enabled) {
                this.sensorManager.unregisterListener(this.listener);
                this.enabled = false;
            }
        }
        VideoUtils.enableMonitorWindowOrientation(false);
    }

    /**
     * Keeps every field under the outer lock, because both onSensorChanged and start call reset
     * while holding it.
     */
    final class OrientationDetector extends OrientationListenerBase {
        /**
         * Inclusive tilt limits in degrees, indexed by rotation 0 to 3, that currentAngle must
         * fall within for a rotation to become a candidate.
         */
        private final int[][] orientationRanges = new int[][]{{-25, 70}, {-25, 65}, {-25, 60}, {-25, 65}};
        /**
         * Ring size; one slot always holds the end marker, so at most 199 samples are kept.
         */
        private static final int odrStableHistoryListLen = 200;

        /**
         * Tilt angles and their timestamps share indexes; a Long.MIN_VALUE timestamp marks the
         * slot after the newest sample, where backward walks stop.
         */
        private float[] history = new float[odrStableHistoryListLen];
        private long[] historyTimes = new long[odrStableHistoryListLen];
        private int writeIndex;
        private long lastAccelerometerValidTimeStamp;
        private boolean tiltInAccTime;
        private boolean lastFlatState;
        private boolean accelerating;
        private int candidateRotation;
        private int rotation;
        private boolean flat;
        private long timestampNanos;
        private float lastFilteredX;
        private float lastFilteredY;
        private float lastFilteredZ;
        private long rotationCandiTime;
        private long lastFlatModeSwithTime;
        private long lastFlatModeFixTime;

        public OrientationDetector(Context context) {
        }

        /**
         * Steps one slot back from offset, wrapping 0 to 199, and returns -1 when that slot holds
         * the end marker, meaning the walk has passed the oldest sample.
         */
        private int wrapIndex(int offset) {
            if (offset == 0) {
                offset = NetworkMonitor.OrientationDetector.odrStableHistoryListLen;
            }

            --offset;
            return this.historyTimes[offset] == Long.MIN_VALUE ? -1 : offset;
        }

        /**
         * Overwrites the oldest slot once the ring is full, then stamps the next slot as the end
         * marker so walks from writeIndex start at this sample.
         */
        private void writeHistoryOdr(long curTimeNanos, float val) {
            this.history[this.writeIndex] = val;
            this.historyTimes[this.writeIndex] = curTimeNanos;
            this.writeIndex = (this.writeIndex + 1) % NetworkMonitor.OrientationDetector.odrStableHistoryListLen;
            this.historyTimes[this.writeIndex] = Long.MIN_VALUE;
        }

        // 加速度模长偏离 1g (9.80665) 超过 4 时视为正在加速
        private boolean isAccelerating(float modulu) {
            return (modulu < 5.80665F) || (modulu > 13.80665F);
        }

        /**
         * Both limits are inclusive, and rotation must be 0 to 3 to index the table.
         */
        private boolean inYRulerRange(int rotation, int ruler) {
            return (ruler >= this.orientationRanges[rotation][0]) && (ruler <= this.orientationRanges[rotation][1]);
        }

        /**
         * True only when the candidate has been held at least 40 ms, and at least 500 ms have
         * passed since the last steady high-tilt mark, 300 ms since the last rising-tilt mark and
         * 500 ms since the last accelerating sample; a time still at Long.MIN_VALUE never blocks,
         * because adding the delay leaves it far below any timestamp.
         */
        private boolean isInSwitchPeriod(long curTimeNanos) {
            if (curTimeNanos < (this.rotationCandiTime + 40000000))
                return false;

            if (curTimeNanos < (this.lastFlatModeFixTime + 500000000))
                return false;

            if (curTimeNanos < (this.lastFlatModeSwithTime + 300000000)) {
                return false;
            }
            if (curTimeNanos < (this.lastAccelerometerValidTimeStamp + 500000000))
                return false;
            return true;
        }

        /**
         * A candidate of -1 makes onSensorChanged set rotation to -1, so the next accepted
         * rotation is reported again even if it equals lastOrientation.
         */
        private void clearRoationCandi() {
            this.candidateRotation = -1;
            this.rotationCandiTime = Long.MIN_VALUE;
        }

        /**
         * Adds a 22-degree margin past the 45-degree boundary before leaving lastOrientation for a
         * neighbour; for example, with lastOrientation 0 and uOdr 60, the rotation is 1 but the
         * bound is 67, so it is rejected.
         */
        private boolean enoughSensorRuler(int rotation, int dbgRulerPredictedOrientation) {
            // Nothing reported yet, so any rotation is accepted.
            if (lastOrientation < 0) {
                return true;
            }

            if ((rotation == lastOrientation)
                    || (rotation == (1 + lastOrientation) % 4)) {
                // Lower azimuth bound for moving up one rotation: rotation 1 gives 67, rotation 2
                // gives 157.
                int sensorRuler = rotation * 90 - 45 + 22;
                if (rotation == 0) {
                    if (dbgRulerPredictedOrientation >= 315) {
                        // For rotation 0 the bound is 337 on the wrapped scale, so only azimuths
                        // from 315 up are tested and those from 315 to 336 are rejected.
                        int wrappedRuler = sensorRuler + 360;
                        if (dbgRulerPredictedOrientation < wrappedRuler) {
                            return false;
                        }
                    }
                } else if (dbgRulerPredictedOrientation < sensorRuler) {
                    return false;
                }
            }
            // Rotations that are neither the last one nor one step below it need no upper check.
            if ((rotation != lastOrientation)
                    && (rotation != (lastOrientation + 3) % 4))
                return true;

            // Upper azimuth bound for moving down one rotation: rotation 3 gives 293, so azimuths
            // from 294 to 314 are rejected.
            int sensorRuler = rotation * 90 + 45 - 22;
            if (rotation == 0) {
                // For rotation 0 only azimuths from 0 to 45 are tested, so 24 to 45 are rejected.
                if (dbgRulerPredictedOrientation <= 45
                        && dbgRulerPredictedOrientation > sensorRuler) {
                    return false;
                }
            } else if (dbgRulerPredictedOrientation > sensorRuler) {
                return false;
            }

            return true;
        }

        /**
         * Walks back from the newest sample and returns true once it reaches a sample at least 1 s
         * old, with every sample on the way at 80 degrees or more; any lower angle, or running out
         * of history first, gives false.
         */
        private boolean odrStableCheck(long curTimeNanos) {
            int curTime = this.writeIndex;
            while (true) {
                curTime = wrapIndex(curTime);
                if (curTime < 0) {
                    return false;
                }
                if (this.history[curTime] < 80) {
                    return false;
                }
                if ((1000000000 + this.historyTimes[curTime]) <= curTimeNanos)
                    return true;

            }
        }

        /**
         * Returns true if any sample from the last 300 ms is at least 20 degrees below nowOdr; for
         * example, a 30-degree sample taken 200 ms ago with nowOdr 55 passes, and the newest
         * sample, which equals nowOdr, never does.
         */
        private boolean flatZCheck(long curTimeNanos, float nowOdr) {
            int curTime = this.writeIndex;
            while (true) {

                curTime = wrapIndex(curTime);
                if (curTime < 0) {
                    return false;
                }
                long lastZTimestampNanos = this.historyTimes[curTime];
                if ((lastZTimestampNanos + 300000000) < curTimeNanos)
                    return false;

                float lastZ = this.history[curTime];
                if (lastZ + 20 <= nowOdr) {
                    return true;
                }

            }
        }

        /**
         * Marks slot 0 as the end and writes next at 1, so a walk from index 1 stops at once.
         */
        private void clearOdrStableHistory() {
            this.historyTimes[0] = Long.MIN_VALUE;
            this.writeIndex = 1;
        }

        /**
         * Setting timestampNanos to Long.MIN_VALUE makes the next event fail the one-second gap
         * test; the filtered values and lastOrientation are left as they are.
         */
        @Override
        public final void reset() {
            this.timestampNanos = Long.MIN_VALUE;
            this.rotation = -1;
            this.lastFlatModeFixTime = Long.MIN_VALUE;
            this.flat = false;
            this.lastFlatModeSwithTime = Long.MIN_VALUE;
            this.lastFlatState = false;
            this.lastAccelerometerValidTimeStamp = Long.MIN_VALUE;
            this.accelerating = false;
            this.tiltInAccTime = false;
            clearRoationCandi();
            clearOdrStableHistory();
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            int newRotation;
            int oldRotation;
            synchronized (lock) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long now = event.timestamp;
                long deltaNanos = now - NetworkMonitor.OrientationDetector.this.timestampNanos;

                boolean accInvalid = false;
                float nowfilterX;
                float nowfilterY ;
                float nowfilterZ;
                // An event older than the previous one, or more than 1 s after it, restarts the
                // detector and seeds the filter with the raw values; the first event after reset
                // always takes this branch.
                if ((now < NetworkMonitor.OrientationDetector.this.timestampNanos)
                        || (now > (NetworkMonitor.OrientationDetector.this.timestampNanos + 1000000000))) {
                    reset();
                    accInvalid = true;
                    nowfilterX = x;
                    nowfilterY = y;
                    nowfilterZ = z;
                } else if ((x == 0.0F) && (y == 0.0F) && (z == 0.0F)) {
                    reset();
                    accInvalid = true;
                    nowfilterX = x;
                    nowfilterY = y;
                    nowfilterZ = z;
                } else {
                    // Low-pass weight from elapsed milliseconds, dt / (200 + dt): a 20 ms gap
                    // gives 20/220, about 0.09, so each sample moves the filtered value about 9%
                    // toward the raw reading.
                    float rate = deltaNanos * 1.0E-006F;
                    float weightedVel = rate / (200.0F + rate);
                    nowfilterX = lastFilteredX + weightedVel * (x - lastFilteredX);
                    nowfilterY = lastFilteredY + weightedVel * (y - lastFilteredY);
                    nowfilterZ = lastFilteredZ + weightedVel * (z - lastFilteredZ);
                    accInvalid = false;
                }

                // Stored even for invalid events, so the next gap is measured from this one.
                NetworkMonitor.OrientationDetector.this.timestampNanos = now;
                lastFilteredX = nowfilterX;
                lastFilteredY = nowfilterY;
                lastFilteredZ = nowfilterZ;

                boolean accelerating = false;
                boolean stability = false;
                boolean flatIncreasing = false;
                // Invalid events skip all angle work; reset has cleared the candidate, so rotation
                // becomes -1 below.
                if (!accInvalid) {
                    float vecMagnitude = (float) Math.sqrt(nowfilterX * nowfilterX + nowfilterY * nowfilterY + nowfilterZ * nowfilterZ);
                    if (vecMagnitude < 1.0F) {
                        // too small magnitude, no enough info
                        clearRoationCandi();
                    } else {
                        accelerating = isAccelerating(vecMagnitude);
                        if(accelerating) {
                            // isInSwitchPeriod blocks any rotation switch until 500 ms after this
                            // mark.
                            lastAccelerometerValidTimeStamp = now;
                        }

                        // asin(z / |a|) range (-90 ~ 90)
                        // 57.29578 converts radians to degrees
                        int currentAngle = (int) Math.round(57.295780181884766D * Math.asin(nowfilterZ / vecMagnitude));

                        float newOdr = (float) currentAngle;
                        // Recorded before both checks, so each of them sees this sample as the
                        // newest.
                        writeHistoryOdr(now, newOdr);
                        stability = odrStableCheck(now);
                        flatIncreasing = flatZCheck(now, newOdr);
                        if (stability) {
                            lastFlatModeFixTime = now;
                        }
                        if (flatIncreasing) {
                            lastFlatModeSwithTime = now;
                        }

                        // 倾斜判定带滞回：<= -40 度进入，>= -15 度退出
                        if (currentAngle <= -40) {
                            tiltInAccTime = true;
                        } else if (currentAngle >= -15) {
                            tiltInAccTime = false;
                        }

                        // 倾斜中或倾角绝对值超过 80 度时不判断方向
                        if (tiltInAccTime || (Math.abs(currentAngle) > 80)) {
                            clearRoationCandi();
                        } else {
                            // Azimuth in whole degrees from the filtered x and y, from -180 to 180
                            // before the shift below.
                            int nowOdr = (int) Math.round(-Math.atan2(-nowfilterX, nowfilterY) * 57.295780181884766D);
                            // 计算出的ODR为负值，将其加上360可以以正数方式呈现
                            int uOdr = nowOdr < 0 ? nowOdr + 360 : nowOdr;

                            // Rounds to the nearest multiple of 90: uOdr 300 gives 345/90 = 3,
                            // while uOdr 320 or 360 gives 4.
                            int sensorRuler = (uOdr + 45) / 90;
                            // sensorRuler 为4 时回绕为方向 0
                            if (sensorRuler == 4) {
                                sensorRuler = 0;
                            }

                            // 倾角在该方向的经验区间内且方位角可接受时，记为候选方向
                            if (inYRulerRange(sensorRuler, currentAngle)
                                    && enoughSensorRuler(sensorRuler, uOdr)) {
                                // setCandidate restarts the hold timer only when the candidate
                                // actually changes.
                                setCandidate(now, sensorRuler);
                            } else {
                                clearRoationCandi();
                            }
                        }
                    }
                }

                lastFlatState = flatIncreasing;
                flat = stability;
                NetworkMonitor.OrientationDetector.this.accelerating = accelerating;
                oldRotation = rotation;
                // 没有候选方向，或候选方向已稳定足够久时，更新当前方向
                if ((candidateRotation < 0)
                        || isInSwitchPeriod(now)) {
                    // With no candidate this sets rotation to -1, which is never reported.
                    rotation = candidateRotation;
                }
                newRotation = rotation;
                if (newRotation >= 0) {
                    // Keeps the last valid rotation for enoughSensorRuler across stretches where
                    // rotation is -1.
                    lastOrientation = newRotation;
                }
            }
            // Called after the lock is released, so the subclass callback never runs while holding
            // it.
            if ((newRotation != oldRotation) && (newRotation >= 0)) {
                NetworkMonitor.this.onOrientationChanged(newRotation);
            }
        }

        /**
         * Keeps the first time a rotation became the candidate, so the 40 ms hold counts from that
         * moment.
         */
        private void setCandidate(long curTimeNanos, int rotation) {
            if (candidateRotation != rotation) {
                candidateRotation = rotation;
                rotationCandiTime = curTimeNanos;
            }
        }
    }

    /**
     * Lets the outer class call reset and register the detector as a SensorEventListener through
     * one type.
     */
    abstract class OrientationListenerBase implements SensorEventListener {
        OrientationListenerBase() {
        }

        public abstract void reset();

    }
}
