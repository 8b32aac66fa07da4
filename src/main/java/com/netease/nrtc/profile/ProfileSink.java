/*
 * Write side of the profiling metrics: callers push device, session, media and per-user network
 * values into it. ProfileStore keeps them for native reads, and NoopProfileSink drops them.
 */
package com.netease.nrtc.profile;

public interface ProfileSink {
    void setCpu(float cpu);

    void setCpuFreq(int cpuFreq);

    void setResolution(int width, int height);

    /**
     * ProfileStore keys these by uid, so a later call for the same uid replaces the earlier one.
     */
    void addUserStats(long uid, int repeat, int jitter);

    void setSessionId(String sessionId);

    void setNetLoop(boolean hasNetLoop);

    void setBattery(float level);

    void setCpuCoreCount(int count);

    void setSdkVersion(String sdkVersion);

    void setSdkLoop(boolean hasSdkLoop);

    void setTemperature(int temperature);

    void setNetworkType(String networkType);

    void setMemoryUsage(int memoryUsage);

    void setAvailableMemory(int availableMemory);

    void setCodec(String codec);

    void setBitrate(int bitrate);

    void setDeviceModel(String deviceModel);

    void setCpuThread(String cpuThread);

    void setFrameRate(int frameRate);
}
