/*
 * Read side of the metrics, implemented by ProfileStore and by ProfilesPlatformNative, which
 * forwards each getter to a wrapped source.
 */
package com.netease.nrtc.profile;

public interface ProfileSource {
    int ProfilesGetMemoryUsage();

    float getBattery();

    float getCpu();

    int getCpuCoreCnt();

    int getCpuFreq();

    String getCpuThread();

    String getNetStatus();

    String getSessionId();

    String getSessionInfo();

    int getTemperature();
}
