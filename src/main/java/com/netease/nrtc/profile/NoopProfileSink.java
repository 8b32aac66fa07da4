/*
 * Implements every ProfileSink setter with an empty body, so any metric reported through it is
 * discarded and nothing is stored or forwarded. ProfileManager's non-dev backend hands this out as
 * its sink, so callers can report metrics without checking which backend is active.
 */
package com.netease.nrtc.profile;

/**
 * Holds no state, so one instance can be shared by any number of callers and threads, and each
 * call returns at once.
 */
public class NoopProfileSink implements ProfileSink {

    @Override
    public void setCpu(float cpu) {

    }

    @Override
    public void setCpuFreq(int cpuFreq) {

    }

    @Override
    public void setResolution(int width, int height) {

    }

    @Override
    public void addUserStats(long uid, int repeat, int jitter) {

    }

    @Override
    public void setSessionId(String sessionId) {

    }

    @Override
    public void setNetLoop(boolean hasNetLoop) {

    }

    @Override
    public void setBattery(float level) {

    }

    @Override
    public void setCpuCoreCount(int count) {

    }

    @Override
    public void setSdkVersion(String sdkVersion) {

    }

    @Override
    public void setSdkLoop(boolean hasSdkLoop) {

    }

    @Override
    public void setTemperature(int temperature) {

    }

    @Override
    public void setNetworkType(String networkType) {

    }

    @Override
    public void setMemoryUsage(int memoryUsage) {

    }

    @Override
    public void setAvailableMemory(int availableMemory) {

    }

    @Override
    public void setCodec(String codec) {

    }

    @Override
    public void setBitrate(int bitrate) {

    }

    @Override
    public void setFrameRate(int frameRate) {

    }

    @Override
    public void setDeviceModel(String deviceModel) {

    }

    @Override
    public void setCpuThread(String cpuThread) {

    }
}
