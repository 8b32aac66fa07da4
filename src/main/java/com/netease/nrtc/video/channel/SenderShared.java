/*
 * Holds the sender-side state shared by the video sender components: session id, EGL context,
 * orientations, codec, per-profile enablement and limits, mirror, rotation and frame filters.
 * Codec, profile enablement, mirror and rotation changes are sent to registered StateListeners
 * through runLocked, which holds the listener read lock, while add and remove take the write lock.
 * Profile values live in maps guarded by stateLock, and notifications run outside that lock. A
 * profile limit reaches the owning VideoListener only when it belongs to the current local best
 * profile, so the best profile and the limits can be set in either order.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderShared {

    private final VideoListener owner;
    private final VideoSenderRec senderRec;
    private final Object sessionLock = new Object();
    private final Object eglLock = new Object();
    // data
    private long sessionId;
    private EglBase.Context eglContext = null;
    private long lastTimestampMs;
    private int frameInterval;
    // 是否准备完毕
    private boolean ready = true;
    // 设备方向（横竖屏的概念）
    private volatile int deviceOrientation = 0;
    private boolean highProfile;
    // 采集方向（相机坐标系）
    private volatile int captureOrientation = 0;
    /**
     * A profile with no entry counts as disabled in isProfileEnabled and as previously disabled in
     * notifyProfileChanged.
     */
    private Map<SenderManager.VideoEncodeType, Boolean> enabledProfiles = new HashMap<>();
    // 最大轮廓限制
    private Map<SenderManager.VideoEncodeType, Integer> bestProfileLimits = new HashMap<>();
    // 轮廓限制
    private Map<SenderManager.VideoEncodeType, Integer> profileLimits = new HashMap<>();
    // 协议ver
    private int protocolVersion = 2;
    /**
     * Its codec type starts at -1, so the first setCodec call with any other type replaces it and
     * notifies the listeners.
     */
    private CodecInfo codecInfo = new CodecInfo();
    private int rotation = 0;
    // 帧数据过滤
    private AtomicBoolean frameFilter = new AtomicBoolean(false);
    private AtomicBoolean frameFilterNew = new AtomicBoolean(false);
    // 帧数据过滤
    private AtomicInteger frameFilterFormat = new AtomicInteger(1);
    // 本地支持的最大轮廓
    private volatile SenderManager.VideoEncodeType localBestProfile = SenderManager.VideoEncodeType.Unknown;
    // 是否启动本地录制
    private boolean localRecord = false;
    private boolean mirror = false;

    // 同步状态关联的成员
    private final Object stateLock = new Object();
    private final List<StateListener> listeners = new LinkedList<>();
    private final ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
    private SurfaceTextureHelper textureHelper;

    SenderShared(VideoListener owner,VideoSenderRec senderRec) {
        this.owner = owner;
        this.senderRec = senderRec;
    }

    public VideoListener getOwner() {
        return owner;
    }

    void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        Trace.i("SenderShared", "device orientation->" + deviceOrientation);
    }

    void setCodec(int codecType, boolean highProfileSupported, boolean codecFrameSkip) {
        // The record is replaced only when the codec type changes. A call with the same type but
        // different high-profile or frame-skip flags keeps the old flags, and only the log shows
        // the new ones. A new object is built instead of changing the old one, so listeners
        // already holding the old info do not see it change.
        if (codecInfo.getCodecType() != codecType) {
            CodecInfo info = new CodecInfo();
            info.codecType = codecType;
            info.highProfileSupported = highProfileSupported;
            info.frameSkip = codecFrameSkip;
            codecInfo = info;
            runLocked(() -> notifyCodecChanged(info));
        }
        Trace.i("SenderShared", "set codec -> format:" + codecType + ", highProfile:" + highProfileSupported + ", skipFrame:" + codecFrameSkip);
    }

    public long getSessionId() {
        synchronized (sessionLock){
            return sessionId;
        }
    }

    public void setSessionId(long sessionId) {
        synchronized (sessionLock){
            this.sessionId = sessionId;
        }
    }

    public void updateTimestamp(VideoFrame frame) {
        // The first frame yields an interval of 0, because lastTimestampMs starts at 0; timestamps
        // of 1000 then 1033 ms give 33.
        frameInterval = lastTimestampMs == 0 ? 0 : (int) (frame.getTimestampMs() - lastTimestampMs);
        lastTimestampMs = frame.getTimestampMs();
    }

    void setBestProfileLimit(SenderManager.VideoEncodeType encType, int limit) {
        synchronized (stateLock) {
            bestProfileLimits.put(encType, limit);
        }
    }

    void setProfileEnabled(final SenderManager.VideoEncodeType encType, boolean enabled) {
        Boolean old;
        synchronized (stateLock) {
            // The old value is read under stateLock, but listeners are called after that lock is
            // released. Every call notifies, even when the value did not change, and a previously
            // absent entry is reported as false.
            old = enabledProfiles.get(encType);
            enabledProfiles.put(encType, enabled);
        }
        runLocked(() -> notifyProfileChanged(encType, enabled, old));
    }

    void addListener(StateListener listener) {
        listenerLock.writeLock().lock();
        listeners.add(listener);
        listenerLock.writeLock().unlock();
    }

    public EglBase.Context getEglContext() {
        synchronized (eglLock){
            return eglContext;
        }
    }

    public void setEglContext(EglBase.Context eglContext) {
        synchronized (eglLock){
            this.eglContext = eglContext;
        }
    }

    public void setTextureHelper(SurfaceTextureHelper textureHelper) {
        this.textureHelper = textureHelper;
    }

    public boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * True only while local recording is on and the type is the local best profile; with the best
     * profile left as Unknown, no real type matches.
     */
    boolean isProfileActive(SenderManager.VideoEncodeType encType) {
        synchronized (stateLock) {
            return localRecord && encType == localBestProfile;
        }
    }

    int getDeviceOrientation() {
        return deviceOrientation;
    }

    public boolean isHighProfile() {
        return highProfile;
    }

    void setHighProfile(boolean highProfile) {
        this.highProfile = highProfile;
    }

    int getCaptureOrientation() {
        return captureOrientation;
    }

    void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
        Trace.i("SenderShared", "set capture orientation->" + captureOrientation);
    }

    boolean isMirror() {
        synchronized (stateLock) {
            return mirror;
        }
    }

    boolean isLocalRecord() {
        synchronized (stateLock) {
            return localRecord;
        }
    }

    SenderManager.VideoEncodeType getLocalBestProfile() {
        synchronized (stateLock) {
            return localBestProfile;
        }
    }

    void refreshProfiles() {
        // Every profile ever set is disabled, and each one fires its own change notification.
        for (SenderManager.VideoEncodeType encType : enabledProfiles.keySet()) {
            setProfileEnabled(encType, false);
        }
    }

    CodecInfo getCodecInfo() {
        return codecInfo;
    }

    int getProtocolVersion() {
        return protocolVersion;
    }

    int getRotation() {
        return rotation;
    }

    int getFrameFilterFormat() {
        return frameFilterFormat.get();
    }

    boolean isFrameFilter() {
        return frameFilter.get();
    }

    boolean isFrameFilterNew() {
        return frameFilterNew.get();
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public void setMirror(boolean mirror) {
        // Listeners are notified on every call, including when the mirror value stays the same.
        final boolean old;
        synchronized (stateLock) {
            old= this.mirror;
            this.mirror = mirror;
        }
        runLocked(() -> notifyMirrorChanged(mirror, old));
    }

    void setLocalBestProfile(SenderManager.VideoEncodeType localBestProfile) {
        synchronized (stateLock) {
            Trace.i("SenderShared", "set local best profile -> " + localBestProfile);
            this.localBestProfile = localBestProfile;
        }
        // Unknown is ignored; otherwise any limit already stored for the new best profile is
        // pushed to the owner right away.
        applyBestProfile(localBestProfile);
    }

    void setProfileLimit(final SenderManager.VideoEncodeType encType, int limit) {
        synchronized (stateLock) {
            this.profileLimits.put(encType, limit);
        }
        // The limit is only stored unless encType is the current local best profile, in which case
        // the owner is told at once.
        applyProfileLimit(encType);
    }

    void removeListener(StateListener listener) {
        listenerLock.writeLock().lock();
        listeners.remove(listener);
        listenerLock.writeLock().unlock();
    }

    void setProtocolVersion(int protocolVersion) {
        Trace.i("SenderShared", "set protocol ver -> " + protocolVersion);
        this.protocolVersion = protocolVersion;
    }

    boolean isProfileEnabled(SenderManager.VideoEncodeType type) {
        synchronized (stateLock) {
            Boolean enabled = enabledProfiles.get(type);
            return enabled != null && enabled;
        }
    }

    long getProfileBitrate(SenderManager.VideoEncodeType encType) {
        // The bitrate comes from the sender record passed in at construction.
        return senderRec.getRec(encType);
    }

    void setRotation(int rotation) {
        final boolean changed;
        final int old;
        // Listeners hear only of real changes; going from 0 to 90 calls onResolutionChanged(90,
        // 0), while setting 90 again does nothing.
        if (rotation == this.rotation) {
            old = this.rotation;
            changed = false;
        } else {
            old = this.rotation;
            this.rotation = rotation;
            changed = true;
        }
        if (changed) {
            runLocked(() -> notifyResolutionChanged(rotation, old));
        }
    }

    void setLocalRecord(boolean localRecord) {
        synchronized (stateLock) {
            Trace.i("SenderShared", "enable local record -> " + localRecord);
            this.localRecord = localRecord;
        }
    }

    void setFrameFilter(boolean filter) {
        Trace.i("SenderShared", "set frame filter " + filter);
        this.frameFilter.set(filter);
    }

    void setFrameFilterNew(boolean filterNew) {
        Trace.i("SenderShared", "set frame filter new " + filterNew);
        this.frameFilterNew.set(filterNew);
    }

    int setFrameFilterFormat(int format) {
        Trace.i("SenderShared", "set frame filter format " + format);
        // Only 1 and 13 are accepted, returning 0; any other value returns -1 and keeps the
        // previous format.
        if (format == 1 || format == 13) {
            this.frameFilterFormat.set(format);
            return 0;
        }
        return -1;
    }

    /**
     * Returns the largest limit passed to setBestProfileLimit, or 15 when none has been set;
     * limits {3, 7} give 7.
     */
    int computeMaxProfile() {
        synchronized (stateLock) {
            boolean anyLimit = false;
            int maxLimit = 0;
            for (Integer limit : bestProfileLimits.values()) {
                if (limit != null) {
                    anyLimit = true;
                    maxLimit = Math.max(limit, maxLimit);
                }
            }
            return anyLimit ? maxLimit : 15;
        }
    }

    private void notifyResolutionChanged(int newValue, int oldValue) {
        for (StateListener l : listeners) {
            l.onResolutionChanged(newValue, oldValue);
        }
    }

    private void notifyProfileChanged(SenderManager.VideoEncodeType encType, boolean enabled, Boolean old) {
        // A null old value, meaning the profile had never been set, is reported as false.
        boolean oldValue = old != null && old;
        for (StateListener l : listeners) {
            l.onProfileStateChanged(encType, enabled, oldValue);
        }
    }

    private void notifyCodecChanged(CodecInfo codecInfo) {
        for (StateListener l : listeners) {
            l.onCodecChanged(codecInfo);
        }
    }

    /**
     * Notifications take the read lock so that adding or removing listeners, which needs the write
     * lock, waits until a notification finishes. The lock is released even if a listener throws.
     */
    private void runLocked(Runnable runnable) {
        listenerLock.readLock().lock();
        try {
            runnable.run();
        } finally {
            listenerLock.readLock().unlock();
        }
    }

    private void notifyMirrorChanged(boolean newValue, boolean oldValue) {
        for (StateListener l : listeners) {
            l.onMirrorChanged(newValue, oldValue);
        }
    }

    private void applyBestProfile(SenderManager.VideoEncodeType bestProfile) {
        if (bestProfile == SenderManager.VideoEncodeType.Unknown) {
            return;
        }
        applyProfileLimit(bestProfile);
    }

    private void applyProfileLimit(SenderManager.VideoEncodeType encType) {
        // Limits for any profile other than the local best one are kept but not sent; the owner
        // callback runs after stateLock is released.
        if (encType != localBestProfile) {
            return;
        }
        int limit;
        synchronized (stateLock) {
            Integer limitValue = profileLimits.get(encType);
            // When no limit is stored for the best profile, the owner is not called.
            if (limitValue == null) {
                return;
            }
            limit = limitValue;
        }
        VideoListener owner = getOwner();
        if (owner != null) {
            owner.onProfileLimitChanged(limit);
        }
    }

    /**
     * Callbacks run on the thread that made the change and hold the listener read lock, so they
     * block addListener and removeListener until they return.
     */
    public interface StateListener {

        void onResolutionChanged(int newValue, int oldValue);

        void onProfileStateChanged(SenderManager.VideoEncodeType encType, boolean enable, boolean oldEnable);

        void onMirrorChanged(boolean newValue, boolean oldValue);

        void onCodecChanged(CodecInfo codecInfo);
    }

    /**
     * Filled in only by setCodec, which builds a new instance for each codec change.
     */
    static class CodecInfo {
        private int codecType = -1;
        private boolean highProfileSupported = false;
        private boolean frameSkip = false;             //是否跳帧

        int getCodecType() {
            return codecType;
        }

        boolean isHighProfileSupported() {
            return highProfileSupported;
        }

        boolean isFrameSkip() {
            return frameSkip;
        }

        @Override
        public String toString() {
            return "CodecInfo{" +
                    "mVideoCodecType=" + codecType +
                    ", mVideoHighProfileSupported=" + highProfileSupported +
                    ", mCodecFrameSkip=" + frameSkip +
                    '}';
        }
    }

}
