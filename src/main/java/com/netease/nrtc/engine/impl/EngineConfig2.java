package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.yunxin.base.annotation.TestOnly;

/**
 * 集合用到的所有状态
 */
public class EngineConfig2 {
    /**
     * Process-wide engine state shared across threads; volatile gives visibility but not atomic
     * compound updates.
     */
    public static volatile long startTimestamp;
    public static final String engineVersion = IRtcEngine.versionName();
    /**
     * Only an application-level context should be stored here, since it lives for the process.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;  // 全局上下文环境

    public static volatile String appKey;
    /**
     * State fields start at 0 before any connection or media activity.
     */
    public static volatile int connectionState = 0;
    public static volatile int mediaState = 0;
    public static volatile long sessionStartTime;

    public static volatile boolean isInitialized;
    public static volatile boolean lowEnergy;
    public static volatile int osType = 1;
    /**
     * The media option the login config starts from before the compat values are applied, and
     * whether the preview keeps its own quality rather than being raised to the minimum one.
     */
    public static volatile int defaultMediaOption;
    public static volatile boolean keepPreviewQuality;
    /**
     * Debug hooks below are for tests only and default to off.
     */
    @TestOnly
    public static volatile NRtcDebugBridge debugBridge;
    @TestOnly
    public static volatile boolean debugFlagL = false;
    @TestOnly
    public static volatile boolean debugFlagM = false;
    @TestOnly
    public static volatile boolean debugFlagN = false;
    @TestOnly
    public static volatile boolean debugFlagO = false;
    @TestOnly
    public static volatile boolean debugFlagP = false;
    @TestOnly
    public static volatile boolean debugFlagQ = false;
    @TestOnly
    public static volatile boolean debugFlagS = false;

    /**
     * Written and read without locking, so readers may see a slightly stale time.
     */
    public static volatile long lastActiveTime;
}
