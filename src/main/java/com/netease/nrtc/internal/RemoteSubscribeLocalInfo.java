package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * One remote subscription of a local video stream: the stream's video type and the subscriber.
 * Built by the native side; equal entries name the same stream and subscriber.
 */
@Keep
public class RemoteSubscribeLocalInfo {
    private final int videoType;
    private final long uid;

    @CalledByNative
    public RemoteSubscribeLocalInfo(int videoType, long uid) {
        this.videoType = videoType;
        this.uid = uid;
    }

    public int getVideoType() {
        return videoType;
    }

    /**
     * Equal only when both the video type and the subscriber uid match; instanceof also rejects
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteSubscribeLocalInfo)) {
            return false;
        }
        RemoteSubscribeLocalInfo other = (RemoteSubscribeLocalInfo) o;
        return videoType == other.videoType && uid == other.uid;
    }

    /**
     * Consistent with equals. Example: videoType 1 and uid 5 give 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode() {
        return 31 * videoType + Long.hashCode(uid);
    }

    @Override
    public String toString() {
        return "RemoteSubscribeLocalInfo{videoType=" + videoType + ", uid=" + uid + '}';
    }
}
