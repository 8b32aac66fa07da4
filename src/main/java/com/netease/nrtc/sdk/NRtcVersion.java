package com.netease.nrtc.sdk;

/**
 * The SDK's version and build description, as {@link NRtc#version()} gives it.
 */
public class NRtcVersion {
    /**
     * These are plain public fields with no checks; treat an instance as a snapshot.
     */
    public int versionCode;
    public String versionName;
    public String buildRevision;
    public String buildDate;
    public String buildType;
    public String buildHost;
    public String serverEnv;
    public String buildBranch;
}
