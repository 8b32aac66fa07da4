/*
 * Carries one report of audio processing figures in ten int fields and passes them out through a
 * two-slot soft-reference pool: obtain reuses or allocates an instance and then resets it, the
 * setters fill the fields, and recycle returns the instance. populateJson writes the fields into a
 * JSONObject under snake_case keys, together with engine and audio-device values read at that
 * moment. toString renders the same ten fields for logs.
 */
package com.netease.nrtc.stats;

import android.content.Context;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.voice.device.stream.AudioStreamPolicy;
import com.netease.nrtc.voice.device.AudioDeviceHelper;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apm 音频算法参数回调封装
 */
@Keep
public final class ApmStats {

    /**
     * Soft references let the collector drop idle pooled objects; recycle keeps at most two.
     */
    private static Queue pool = new ArrayDeque<>(2);
    private static final Object poolLock = new Object();

    @CalledByNative
    @Keep
    public static ApmStats obtain() {
        synchronized (poolLock) {
            ApmStats stats = null;
            if (pool.size() > 0) {
                SoftReference<ApmStats> reference = (SoftReference<ApmStats>)pool.poll();
                // A cleared reference yields null here, and the method then allocates a new object
                // below.
                stats = reference.get();
            }
            if (stats == null) {
                stats = new ApmStats();
            }
            // Reset happens on every obtain, whether the object is new or reused.
            stats.reset();
            return stats;
        }
    }

    private int frameNums;
    private int lastDelay;
    private int apmSetDelay;
    private int aecIndex;
    private int nearendVolume;
    private int echoVolume;
    private int nonlinearLevel;
    private int noiseLevel;

    private int aecDelayChangeTimes;
    private int aecDelayMaxDiff;

    private ApmStats() {}

    /**
     * All per-report values, including frameNums, aecDelayChangeTimes and aecDelayMaxDiff, are
     * cleared.
     */
    private void reset() {
        this.frameNums = 0;
        this.aecDelayChangeTimes = 0;
        this.aecDelayMaxDiff = 0;
        this.lastDelay = 0;
        this.apmSetDelay = 0;
        this.aecIndex = 0;
        this.nearendVolume = 0;
        this.echoVolume = 0;
        this.noiseLevel = 0;
        this.nonlinearLevel = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // When two entries are already queued, the instance is simply dropped. The caller must
            // not touch the object afterwards, since obtain may reset it and hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * The setters below store native values as given; nothing is clamped or validated.
     */
    @CalledByNative
    @Keep
    public void setFrameNums(int frameNums) { this.frameNums = frameNums; }

    @CalledByNative
    @Keep
    public void setLastDelay(int lastDelay) {
        this.lastDelay = lastDelay;
    }

    @CalledByNative
    @Keep
    public void setApmSetDelay(int apmSetDelay) {
        this.apmSetDelay = apmSetDelay;
    }

    @CalledByNative
    @Keep
    public void setAecIndex(int aecIndex) {
        this.aecIndex = aecIndex;
    }

    @CalledByNative
    @Keep
    public void setNearendVolume(int nearendVolume) {
        this.nearendVolume = nearendVolume;
    }

    @CalledByNative
    @Keep
    public void setEchoVolume(int echoVolume) {
        this.echoVolume = echoVolume;
    }

    @CalledByNative
    @Keep
    public void setNoiseLevel(int noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    @CalledByNative
    @Keep
    public void setNonlinearLevel(int nonlinearLevel) {
        this.nonlinearLevel = nonlinearLevel;
    }

    @CalledByNative
    @Keep
    public void setAecDelayChangeTimes(int aecDelayChangeTimes) {
        this.aecDelayChangeTimes = aecDelayChangeTimes;
    }

    @CalledByNative
    @Keep
    public void setAecDelayMaxDiff(int aecDelayMaxDiff) {
        this.aecDelayMaxDiff = aecDelayMaxDiff;
    }

    /**
     * context is passed only to AudioDeviceHelper.getPerfDelay. If json already holds any of these
     * keys, its values are replaced, because JSONObject.put overwrites existing mappings.
     */
    public final void populateJson(Context context, JSONObject json) {
        try {
            json.put("last_delay", lastDelay);
            json.put("apm_set_delay", apmSetDelay);
            json.put("aec_index", aecIndex);
            json.put("nearend_volume", nearendVolume);
            json.put("echo_volume", echoVolume);
            json.put("noise_level", noiseLevel);
            json.put("nonlinear_level", nonlinearLevel);

            // These five entries are not fields of this object. They are read at call time, so two
            // calls on the same instance can produce different values if that engine or device
            // state changes in between.
            json.put("android_perf_delay", AudioDeviceHelper.getPerfDelay(context));
            json.put("android_capture_mode", AudioStreamPolicy.getRecordAudioSource());
            json.put("android_play_mode", AudioStreamPolicy.getPlayoutStreamType());
            json.put("appkey", EngineConfig2.appKey);
            json.put("sdk_version", IRtcEngine.versionName());

            // These keys come after the environment entries, so if any earlier put throws, none of
            // them is written.
            json.put("frame_nums", frameNums);
            json.put("aec_delay_change_times", aecDelayChangeTimes);
            json.put("aec_delay_max_diff", aecDelayMaxDiff);
            json.put("plug_in_flag", EngineConfig2.connectionState);

        } catch (JSONException e) {
            // A JSONException is printed and swallowed. Callers get no signal, and json keeps
            // whatever keys were written before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        // Includes all ten stored fields but none of the environment values that populateJson
        // adds.
        final StringBuilder b = new StringBuilder();
        b.append("ApmStats{");
        b.append("frameNums=").append(frameNums);
        b.append(", lastDelay=").append(lastDelay);
        b.append(", apmSetDelay=").append(apmSetDelay);
        b.append(", aecIndex=").append(aecIndex);
        b.append(", nearendVolume=").append(nearendVolume);
        b.append(", echoVolume=").append(echoVolume);
        b.append(", noiseLevel=").append(noiseLevel);
        b.append(", nonlinearLevel=").append(nonlinearLevel);
        b.append(", aecDelayChangeTimes=").append(aecDelayChangeTimes);
        b.append(", aecDelayMaxDiff=").append(aecDelayMaxDiff);
        b.append('}');
        return b.toString();
    }
}
