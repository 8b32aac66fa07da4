/*
 * Adapter handed to native code at init: each getter forwards to the wrapped ProfileSource and
 * returns its value unchanged. NativeProfileBackend wraps its ProfileStore here, so native code
 * reads the store's current metrics, and each getNetStatus call drains the store's per-user stats.
 */
package com.netease.nrtc.profile;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ProfilesPlatformNative implements ProfileSource {
    /**
     * Set once in the constructor, and every getter dereferences it, so a null source fails with a
     * NullPointerException on the first call.
     */
    private ProfileSource source;

    public ProfilesPlatformNative(ProfileSource source) {
        this.source = source;
    }

    @Override
    @CalledByNative
    @Keep
    public final int ProfilesGetMemoryUsage() {
        return this.source.ProfilesGetMemoryUsage();
    }

    @Override
    @CalledByNative
    @Keep
    public final float getBattery() {
        return this.source.getBattery();
    }

    @Override
    @CalledByNative
    @Keep
    public final float getCpu() {
        return this.source.getCpu();
    }

    @Override
    @CalledByNative
    @Keep
    public int getCpuCoreCnt() {
        return this.source.getCpuCoreCnt();
    }

    @Override
    @CalledByNative
    @Keep
    public final int getCpuFreq() {
        return this.source.getCpuFreq();
    }

    @Override
    @CalledByNative
    @Keep
    public String getCpuThread() {
        return this.source.getCpuThread();
    }

    @Override
    @CalledByNative
    @Keep
    public String getNetStatus() {
        // This is not a plain read: when a ProfileStore sits behind it, each call empties the
        // stored per-user stats.
        return this.source.getNetStatus();
    }

    @Override
    @CalledByNative
    @Keep
    public final String getSessionId() {
        return this.source.getSessionId();
    }

    @Override
    @CalledByNative
    @Keep
    public final String getSessionInfo() {
        return this.source.getSessionInfo();
    }

    @Override
    @CalledByNative
    @Keep
    public final int getTemperature() {
        return this.source.getTemperature();
    }

}
