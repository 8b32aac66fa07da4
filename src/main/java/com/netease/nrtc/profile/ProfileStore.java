/*
 * Holds the latest profiling metrics. Each ProfileSink setter overwrites a single field, and the
 * ProfileSource getters return those fields for native polling. Per-user network stats are the
 * only collection; they live in a map guarded by a private lock, and getNetStatus drains them. The
 * scalar fields are plain assignments made without locking.
 */
package com.netease.nrtc.profile;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ProfileStore implements ProfileSink, ProfileSource {
    private String sessionId;
    private float cpu;
    private int cpuCoreCount;
    private int cpuFreq;
    private int memoryUsage;
    private int availableMemory;
    private int temperature;
    private float battery;
    private String codec;
    private int bitrate;
    /**
     * Stored already formatted as WIDTHxHEIGHT; it stays null until setResolution runs.
     */
    private String resolution;
    private int frameRate;
    private String deviceModel;
    private String networkType;
    /**
     * These two hold the flag text built by setNetLoop and setSdkLoop rather than booleans, so
     * getSessionInfo can splice them in directly.
     */
    private String netLoop;
    private String sdkLoop;
    private String sdkVersion;
    private String cpuThread;

    /**
     * Maps a uid (boxed as Long) to its "uid,repeat,jitter" text; it is only read or written while
     * holding lock.
     */
    private Map recordings = new HashMap();
    private final Object lock = new Object();

    @Override
    public int ProfilesGetMemoryUsage() {
        return memoryUsage;
    }

    @Override
    public void setCpu(float cpu) {
        this.cpu = cpu;
    }

    @Override
    public void setCpuFreq(int cpuFreq) {
        this.cpuFreq = cpuFreq;
    }

    @Override
    public void setResolution(int width, int height) {
        // For a width of 1280 and a height of 720 this stores 1280x720.
        resolution = String.format("%dx%d", width, height);
    }

    @Override
    public void addUserStats(long uid, int repeat, int jitter) {
        synchronized (lock) {
            // For example, uid 7 with repeat 2 and jitter 30 stores "7,2,30" under key 7,
            // replacing any entry for that uid made since the last drain.
            recordings.put(uid, String.format("%d,%d,%d", uid, repeat, jitter));
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setNetLoop(boolean hasNetLoop) {
        netLoop = hasNetLoop ? "netlibloop_Y" : "netlibloop_N";
    }

    @Override
    public void setBattery(float battery) {
        this.battery = battery;
    }

    @Override
    public void setCpuCoreCount(int count) {
        this.cpuCoreCount = count;
    }

    @Override
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public void setSdkLoop(boolean hasSdkLoop) {
        sdkLoop = hasSdkLoop ? "sdkloop_Y" : "sdkloop_N";
    }

    @Override
    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @Override
    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    @Override
    public void setAvailableMemory(int availableMemory) {
        this.availableMemory = availableMemory;
    }

    @Override
    public void setCodec(String codec) {
        this.codec = codec;
    }

    /**
     * Shown after the resolution, e.g. "1280x720@15".
     */
    @Override
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public void setCpuThread(String cpuThread) {
        this.cpuThread = cpuThread;
    }

    @Override
    public float getBattery() {
        return battery;
    }

    @Override
    public float getCpu() {
        return cpu;
    }

    @Override
    public int getCpuCoreCnt() {
        return cpuCoreCount;
    }

    @Override
    public int getCpuFreq() {
        return cpuFreq;
    }

    @Override
    public String getCpuThread() {
        return cpuThread;
    }

    @Override
    public String getNetStatus() {
        // Joins every non-empty entry with commas, then clears the map inside the same locked
        // block, so each entry is reported only once. The entries "7,2,30" and "9,0,12" give
        // "7,2,30,9,0,12", in HashMap order rather than insertion order. With no entries the
        // result is an empty string.
        StringBuilder builder = new StringBuilder();

        synchronized (lock) {
            for (Object value : recordings.values()) {
                String temp = (String) value;
                if (!TextUtils.isEmpty(temp)) {
                    if (0 != builder.length()) {
                        builder.append(",");
                    }
                    builder.append(temp);
                }
            }
            recordings.clear();
        }

        return builder.toString();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getSessionInfo() {
        // Joins eight fields with underscores. Unset strings print as null and bitrate prints as
        // its decimal value. When frameRate is 0 or less, only the resolution text appears.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s",
                deviceModel,
                codec,
                frameRate > 0 ? resolution + "@" + frameRate : resolution,
                bitrate,
                sdkVersion,
                networkType,
                sdkLoop,
                netLoop);
    }

    @Override
    public int getTemperature() {
        return temperature;
    }

}
