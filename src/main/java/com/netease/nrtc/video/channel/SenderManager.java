/*
 * Owns the video send path. A CaptureManager delivers each captured frame to sendFrame, which
 * fills a pooled FrameInfo from the shared SenderShared settings and runs it through a chain of
 * filter, convert and output processors. The chain's final callback renders the frame locally and
 * then, under the registry's read lock, hands it to every encoder channel held in the registry's
 * map. Channels are keyed by VideoEncodeType and created lazily; per-type calls that must not
 * create an encoder go through peekChannel and may land on a MockSender placeholder.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.processing.FrameConvertProcessor;
import com.netease.nrtc.video.processing.FrameFilterProcessor;
import com.netease.nrtc.video.processing.FrameInfo;
import com.netease.nrtc.video.processing.FrameOutputProcessor;
import com.netease.nrtc.video.processing.FrameProcessorChain;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderManager {
    private final Context context;
    /**
     * Registry of channels per type; it also owns the SenderShared state handed to new encoders,
     * the renderer and the convert processor.
     */
    final SenderChannelRegistry channels;
    final SenderRenderer renderer;
    final CaptureManager capturer;
    /**
     * Chain that every captured frame passes through; its onProcessedFrame callback is where
     * frames fan out to rendering and encoding.
     */
    private final FrameProcessorChain frameSink;

    /**
     * The numeric codes are passed to Trace and used as profile keys: High is 0, Base is 2 and
     * Unknown is 404.
     */
    public enum VideoEncodeType {
        High(0),
        Base(2),
        Unknown(404);
        
        int videoType;

        VideoEncodeType(int i) {
            this.videoType = i;
        }

        public final int videoType() {
            return this.videoType;
        }

        /**
         * Linear search over the constants in which any unmatched code maps to Unknown, so find(0)
         * gives High, find(2) gives Base and find(1) gives Unknown.
         */
        public static VideoEncodeType find(int i) {
            for (VideoEncodeType videoEncodeType : values()) {
                if (videoEncodeType.videoType == i) {
                    return videoEncodeType;
                }
            }
            return Unknown;
        }
    }

    /**
     * Keeps encoder channels per VideoEncodeType behind a read/write lock. Lookups and frame
     * fan-out take the read lock, while inserting or clearing channels takes the write lock.
     * Subclasses supply createChannel to build a real encoder.
     */
    abstract static class SenderChannelRegistry {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Channels that receive frames; only getChannel with creation requested and
         * releaseChannels change it, both under the write lock.
         */
        private Map channelMap = new HashMap();
        private Map pendingChannels = new HashMap(); // 尚未真正创建的类型所用的占位通道
        /**
         * Shared state given to every created channel, built once in the constructor from the
         * listener and the recorder.
         */
        private final SenderShared encoderHolder;
        private final VideoSenderRec senderRec;

        protected abstract VideoEncoder createChannel(VideoEncodeType videoEncodeType, SenderShared senderShared);

        /**
         * The recorder's init runs before the recorder is passed to SenderShared.
         */
        SenderChannelRegistry(VideoListener videoListener) {
            VideoSenderRec videoSenderRec = new VideoSenderRec();
            this.senderRec = videoSenderRec;
            videoSenderRec.init();
            this.encoderHolder = new SenderShared(videoListener, videoSenderRec);
        }

        protected SenderShared getEncoder() {
            return this.encoderHolder;
        }

        VideoEncoder getOrCreateChannel(VideoEncodeType type) {
            return getChannel(type, true);
        }

        VideoEncoder peekChannel(VideoEncodeType type) {
            return getChannel(type, false);
        }

        /**
         * Checks the cache under the read lock first and takes the write lock only on a miss. With
         * creation requested and a known type, a real encoder is built. With Unknown, or when only
         * peeking, the per-type MockSender from pendingChannels is returned, created once and then
         * reused. A result is cached in channelMap only when creation was requested, so
         * getOrCreateChannel(Unknown) puts a MockSender into the frame fan-out, while peekChannel
         * never changes channelMap.
         */
        private VideoEncoder getChannel(VideoEncodeType type, boolean createChannel) {
            boolean changed;
            VideoEncoder channel;
            int i = 0;
            
            this.lock.readLock().lock();// 尝试从缓存中读取编码通道
            VideoEncoder channel2 = (VideoEncoder) this.channelMap.get(type);
            this.lock.readLock().unlock();
            if (channel2 == null) {// 缓存中不存在, 则新建通道
                this.lock.writeLock().lock();
                // i becomes 1 for any type other than Unknown and only marks whether a real
                // encoder may be built.
                if (type != VideoEncodeType.Unknown) {
                    i = 1;
                }
                if (createChannel && i != 0) {// 编码格式合法, 且需要立即创建, 则创建新通道
                    channel = createChannel(type, this.encoderHolder);
                } else {
                    channel = (VideoEncoder) this.pendingChannels.get(type); // 尝试得到占位通道
                    if (channel == null) { // 仍然为null, 则新建占位通道
                        channel = new MockSender(type);
                        this.pendingChannels.put(type, channel);
                    }
                }
                if (createChannel) {
                    this.channelMap.put(type, channel); // 存入缓存
                }
                this.lock.writeLock().unlock();
                changed = true;
            } else {
                channel = channel2;
                changed = false;
            }

            // Runs only after a cache miss on a creating call, and after the write lock has been
            // released, so the best profile is recomputed once per newly cached channel.
            if (changed && createChannel) {
                updateCurrentChannel();
            }
            return channel;
        }

        /**
         * Picks the first type in declaration order (High, then Base, then Unknown) that has a
         * channel in channelMap and publishes it as the local best profile. If nothing is cached,
         * the loop ends on the last constant, leaving the type Unknown and the channel null. The
         * recorder gets that channel only while local recording is on; otherwise it gets null.
         * Example: with only Base cached, Base is chosen; once High is also cached, High wins.
         */
        private void updateCurrentChannel() {
            VideoEncodeType[] values = VideoEncodeType.values();
            this.lock.readLock().lock();
            VideoEncodeType type = VideoEncodeType.Unknown;
            int length = values.length;
            VideoEncoder channel = null;
            for (int i = 0; i < length; i++) {
                type = values[i];
                channel = (VideoEncoder) this.channelMap.get(type);
                if (channel != null) {
                    break;
                }
            }
            this.lock.readLock().unlock();
            this.encoderHolder.setLocalBestProfile(type);
            this.senderRec.setRecordType(type, this.encoderHolder.isLocalRecord() ? channel : null);
        }

        /**
         * Returns false when the read lock is not taken within the timeout or the runnable throws.
         * The read lock is released only if tryLock succeeded.
         */
        boolean runWithReadLock(Runnable runnable, int timeoutMs) {
            // An InterruptedException from tryLock is caught along with other exceptions, so an
            // interrupted wait also returns false.
            boolean isLocked = false;
            try {
                try {
                    isLocked = this.lock.readLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS);
                    if (!isLocked) {
                        return false;
                    }
                    runnable.run();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Trace.e("SenderManager", "runWithReadLock err:" + e.toString());
                    return false;
                }
            } finally {
                if (isLocked) {
                    this.lock.readLock().unlock();
                }
            }
        }

        /**
         * Returns the live HashMap view, not a copy; callers iterate it inside runWithReadLock so
         * that inserts under the write lock cannot run at the same time.
         */
        Collection channelValues() {
            return this.channelMap.values();
        }

        /**
         * Resets the best profile to Unknown first, then flushes and drops every cached channel
         * under the write lock, and finally disposes the recorder. Placeholders in pendingChannels
         * are kept, so a later peek of the same type returns the same MockSender.
         */
        protected void releaseChannels() {
            this.encoderHolder.setLocalBestProfile(VideoEncodeType.Unknown);
            this.lock.writeLock().lock();
            for (VideoEncoder videoEncoder : (Collection<VideoEncoder>) this.channelMap.values()) {
                videoEncoder.flush();
            }
            this.channelMap.clear();
            this.lock.writeLock().unlock();
            this.senderRec.dispose();
        }
    }

    public SenderManager(Context context, final NativeFrameBridge nativeFrameBridge, final VideoListener videoListener) {
        this.context = context;

        // createChannel reads capturer only when called; capturer is assigned at the end of this
        // constructor, before any caller can request a channel.
        this.channels = new SenderChannelRegistry(videoListener) {// 创建编码通道注册表
            @Override // com.netease.nrtc.video.channel.SenderManager.SenderChannelRegistry
            protected VideoEncoder createChannel(VideoEncodeType videoType, SenderShared encoderHolder) {
                return VideoEncoder.create(SenderManager.this.context, videoType, encoderHolder, nativeFrameBridge, SenderManager.this.capturer.getFrameStats());
            }
        };

        this.frameSink = new FrameProcessorChain() {
            @Override
            public void onProcessedFrame(FrameInfo frameInfo, VideoFrame videoFrame) {
                // The filtered frame goes to rendering only when isFilterForRender is set and a
                // filtered frame exists; otherwise the original is used. Encoding chooses
                // independently through isFilterForEncode, so the preview and the stream can
                // differ.
                VideoFrame filterVideoFrame = frameInfo.getFilteredFrame();
                VideoFrame mirrorVideoFrame = frameInfo.isFilterForRender() && filterVideoFrame != null ? filterVideoFrame : videoFrame;
                SenderManager.this.renderer.renderFrame(frameInfo, mirrorVideoFrame);
                VideoFrame newVideoFrame3 = (!frameInfo.isFilterForEncode() || filterVideoFrame == null) ? videoFrame : filterVideoFrame;
                // Fans out to every cached channel, skipping null entries, and waits at most 1000
                // ms for the read lock. On timeout the result is ignored and no channel encodes
                // this frame.
                SenderManager.this.channels.runWithReadLock(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        for (VideoEncoder channel : (Collection<VideoEncoder>) SenderManager.this.channels.channelValues()) {
                            if (channel != null) {
                                channel.encodeFrame(SenderManager.this.capturer, SenderManager.this.renderer, frameInfo, newVideoFrame3, frameInfo.getEncodeIndex());
                            }
                        }
                    }
                }, 1000);
            }
        };

        // The renderer and the convert processor share the registry's SenderShared. Processors run
        // in the order they are added: filter, convert, output.
        this.renderer = new SenderRenderer(context, this.channels.getEncoder());
        this.frameSink.addProcessor(new FrameFilterProcessor(this.renderer));
        this.frameSink.addProcessor(new FrameConvertProcessor(this.channels.getEncoder(), this.renderer));
        this.frameSink.addProcessor(new FrameOutputProcessor(this.renderer));

        // Capture callbacks: each frame goes to sendFrame, the surface helper is built on the
        // shared EGL context and stored back into SenderShared, and the native handle is the
        // session id set through setBandwidth.
        this.capturer = new CaptureManager(videoListener) {// 创建一个CaptureManager
            @Override // com.netease.nrtc.video.channel.CaptureManager
            protected int onFrame(VideoFrame videoFrame, int rotation, boolean mirror) {
                return SenderManager.this.sendFrame(videoFrame, rotation, mirror);
            }

            @Override // com.netease.nrtc.video.channel.CaptureManager
            protected SurfaceTextureHelper createSurfaceHelper() {
                SurfaceTextureHelper create = SurfaceTextureHelper.create("VideoCapturer", SenderManager.this.channels.getEncoder().getEglContext());
                SenderManager.this.channels.getEncoder().setTextureHelper(create);
                return create;
            }

            @Override // com.netease.nrtc.video.channel.CaptureManager
            public long getNativeHandle() {
                return SenderManager.this.channels.getEncoder().getSessionId();
            }
        };
    }

    /**
     * Opens profiling spans keyed by the High and Base codes, stamps the frame time and updates
     * capture stats. If stats are reported enabled, they are turned off and the frame is dropped.
     * Otherwise a pooled FrameInfo is filled from capture data and the shared encoder settings,
     * run through the chain, and recycled as soon as process returns. Both paths return 0.
     */
    private int sendFrame(VideoFrame videoFrame, int rotation, boolean mirror) {
        String highProfileKey = ProfileManager.getBackend().begin("send", "video_proc", String.valueOf(VideoEncodeType.High.videoType()), 100);
        String baseProfileKey = ProfileManager.getBackend().begin("send", "video_proc", String.valueOf(VideoEncodeType.Base.videoType()), 100);
        this.channels.getEncoder().updateTimestamp(videoFrame);
        this.capturer.startFrameStats();
        if (this.capturer.isStatsEnabled()) {
            this.capturer.disableStats();
            return 0;
        }
        FrameInfo frameInfo = FrameInfo.obtain();
        frameInfo.setMirror(mirror);
        frameInfo.setCaptureRotation(rotation);
        frameInfo.setFrameRotation(videoFrame.getRotation());
        frameInfo.setDeviceOrientation(this.channels.getEncoder().getDeviceOrientation());
        frameInfo.setCaptureOrientation(this.channels.getEncoder().getCaptureOrientation());
        frameInfo.setReady(this.channels.getEncoder().isReady());
        frameInfo.setHighProfile(this.channels.getEncoder().isHighProfile());
        frameInfo.setRotation(this.channels.getEncoder().getRotation());
        frameInfo.setCaptureFormat(this.capturer.getCurrentFormat());
        frameInfo.setDisplayRotation(VideoUtils.getDisplayRotation(this.context));
        frameInfo.setFrameFilter(this.channels.getEncoder().isFrameFilter());
        frameInfo.setFrameFilterNew(this.channels.getEncoder().isFrameFilterNew());
        frameInfo.setFrameFilterFormat(this.channels.getEncoder().getFrameFilterFormat());
        // Keeps the degrees when rotation is preserved and otherwise uses the inverse angle: 90
        // gives 270, 270 gives 90, and 0 gives 0 because 360 % 360 is 0.
        frameInfo.setOutputRotation(frameInfo.isRotationPreserved() ? frameInfo.getRotationDegrees() : (360 - frameInfo.getRotationDegrees()) % 360);
        this.frameSink.process(frameInfo, videoFrame, this.capturer);
        frameInfo.recycle();
        ProfileManager.getBackend().end(highProfileKey);
        ProfileManager.getBackend().end(baseProfileKey);
        return 0;
    }

    /**
     * Capture is stopped before the renderer, the channels and the chain are released; the capture
     * surface helper is released last.
     */
    public void release() {
        stopCapture();
        this.renderer.release();
        this.channels.releaseChannels();
        this.frameSink.release();
        this.capturer.releaseSurfaceHelper();
    }

    public void setMaxBitrate(int videoMaxBitrate) {
        this.channels.getEncoder().setRotation(videoMaxBitrate);
    }

    /**
     * Clamps the request before applying it. A scale outside (0, 1] becomes 1.0, so 1.5 or 0 both
     * give 1.0. An fps above 30 becomes 30, so 60 is applied as 30.
     */
    public void updateEncoderProfile(int bitRate, int fps, float scale, VideoEncodeType videoType) {
        Trace.d("SenderManager", videoType.videoType(), "update video encoder profile:" + bitRate + " bps, fps:" + fps + ", scale:" + scale);
        if (scale > 1.0f || scale <= 0.0f) {
            scale = 1.0f;
        }
        if (fps > 30) {
            fps = 30;
        }
        // Uses peekChannel, so a type without a real encoder reaches its MockSender, which ignores
        // the bitrate.
        this.channels.peekChannel(videoType).setTargetBitrate(bitRate, fps, scale); // 得到对应视频格式的编码通道, 并设置目标参数
        this.channels.getEncoder().setBestProfileLimit(videoType, fps);
        int computeMaxProfile = this.channels.getEncoder().computeMaxProfile();
        // The capture stats mode changes only for a positive computed value that differs from what
        // capturer.getFrameStats returns; for example, 15 against 30 switches it, while 0 leaves
        // it unchanged.
        if (computeMaxProfile > 0 && computeMaxProfile != this.capturer.getFrameStats()) {
            this.capturer.setStatsMode(computeMaxProfile);
            Trace.i("SenderManager", "set capture frameRate(fps) by qos " + String.valueOf(fps));
        }
    }

    public void setVideoProfile(int captureWidth, int captureHeight, int encodeWidth, int encodeHeight, int fps) {
        // The one-element array is an out-parameter filled by updateCaptureParams; its value is
        // then passed to setPaused on each cached channel.
        boolean[] zArr = new boolean[1];
        this.capturer.updateCaptureParams(captureWidth, captureHeight, encodeWidth, encodeHeight, fps, zArr);
        this.capturer.setStatsMode(fps);
        final boolean z = zArr[0];
        // Channels are updated under the read lock with a 1000 ms limit. On timeout only an error
        // is traced, and the stats reset below still runs.
        if (!this.channels.runWithReadLock(new Runnable() {
            @Override
            public void run() {
                SenderManager.this.applyToChannels(z);
            }
        }, 1000)) {
            Trace.e("SenderManager", "setVideoProfile try lock timeout!");
        }
        Trace.i("SenderManager", "set capture frameRate(fps) by set profile " + String.valueOf(fps));
        // 重置统计结果
        this.capturer.resetStats();
    }

    /**
     * Passes the drop flag and the long-drop flag to the channel's setResolution; peeking leaves
     * an absent type on its placeholder, which only logs.
     */
    public void onVideoDropFrame(int i, int i2, VideoEncodeType videoType) {
        Trace.i("SenderManager", videoType.videoType(), String.format("onVideoDropFrame drop_flag=%d is_long_time_drop=%d", Integer.valueOf(i), Integer.valueOf(i2)));
        this.channels.peekChannel(videoType).setResolution(i, i2);
    }

    public void configureEncoder(int i, boolean z, boolean z2) {
        this.channels.getEncoder().setCodec(i, z, z2);
    }

    public void setBandwidth(long j) {
        this.renderer.attachSession(j);
        this.channels.getEncoder().setSessionId(j);
    }

    /**
     * Routed to start on the channel; on a MockSender this only traces the event name.
     */
    public void forceKeyFrame(VideoEncodeType videoType) {
        Trace.i("SenderManager", videoType.videoType(), "forceKeyFrame");
        this.channels.peekChannel(videoType).start();
    }

    public void setEnabled(boolean mirror) {
        this.channels.getEncoder().setMirror(mirror);
    }

    /**
     * Enabling creates and caches the channel, which also recomputes the best profile. Disabling
     * leaves any cached channel in place and only clears the flag in SenderShared.
     */
    public void enablePublish(boolean enabled, VideoEncodeType videoType) {
        Trace.i("SenderManager", videoType.videoType(), "enablePublish:" + enabled + " -> " + videoType.name());
        if (enabled) {// true -> 创建对应的编码通道
            this.channels.getOrCreateChannel(videoType);
        }
        this.channels.getEncoder().setProfileEnabled(videoType, enabled);
    }

    public boolean setSharedEglContext(EglBase.Context context) {
        Trace.i("SenderManager", "set shared egl context " + String.valueOf(context));
        // 设置共享的 EGLContext
        this.channels.getEncoder().setEglContext(context);
        return true;
    }

    public boolean addRender(IVideoRender videoRender, boolean isLocal, int renderMode) {
        return this.renderer.setupRenderer(videoRender, isLocal, renderMode);
    }

    public void refreshHighCodec() {
        this.channels.peekChannel(VideoEncodeType.High).release();
    }

    public void setProtocolVersion(int mode) {
        this.channels.getEncoder().setProtocolVersion(mode);
    }

    public void setCaptureProfile(int captureWidth, int captureHeight, int encodeWidth, int encodeHeight, int fps) {
        this.capturer.startCapture(this.context, captureWidth, captureHeight, encodeWidth, encodeHeight, fps);
    }

    /**
     * Starting ensures a channel exists: if no best profile is set, a High channel is created and
     * used. Local recording is then switched on and a key frame is requested for that profile;
     * stopping only switches recording off.
     */
    public void setPublishing(boolean publishing) {
        if (publishing) {
            VideoEncodeType localBestProfile = this.channels.getEncoder().getLocalBestProfile();
            if (localBestProfile == VideoEncodeType.Unknown) {
                this.channels.getOrCreateChannel(VideoEncodeType.High);
                localBestProfile = VideoEncodeType.High;
            }
            this.channels.getEncoder().setLocalRecord(true);
            forceKeyFrame(localBestProfile);
            return;
        }
        this.channels.getEncoder().setLocalRecord(false);
    }

    /**
     * Delegates to the recorder that the registry owns.
     */
    public boolean checkTimestamp(long timestamp) {
        return this.channels.senderRec.registerRecording(timestamp);
    }

    public void reset() {
        this.channels.getEncoder().refreshProfiles();
    }

    public void setBitrateMode(int deviceOrientation) {
        this.channels.getEncoder().setDeviceOrientation(deviceOrientation);
    }

    public void setRenderMirror(boolean isMirrored) {
        this.renderer.setEnabled(isMirrored);
    }

    public void setEncodeMode(int captureOrientation) {
        this.channels.getEncoder().setCaptureOrientation(captureOrientation);
    }

    public void setHardwareEncode(boolean frameFilter) {
        this.channels.getEncoder().setFrameFilter(frameFilter);
    }

    public boolean isCaptureActive() {
        return this.channels.getEncoder().isMirror();
    }

    public void setMirrorEnabled(boolean mirrored) {
        this.channels.getEncoder().setFrameFilterNew(mirrored);
    }

    /**
     * Peeking keeps this call free of creation: with no High encoder cached, the MockSender
     * answers false.
     */
    public boolean isHighCodecReady() {
        return this.channels.peekChannel(VideoEncodeType.High).isEncoding();
    }

    /**
     * Unmatched codes map to Unknown. For a type with no cached channel the MockSender answers:
     * code 0 yields the current capture format, and code 1 always yields Resolution(0, 0, 0).
     */
    public Resolution getCapability(int videoType) {
        return this.channels.peekChannel(VideoEncodeType.find(videoType)).getEncoderFormat(this.capturer);
    }

    public void setLowLatency(boolean isEncoding) {
        this.channels.getEncoder().setReady(isEncoding);
    }

    public int getEncodeBitrate(int screenType) {
        return this.channels.getEncoder().setFrameFilterFormat(screenType);
    }

    public boolean isRenderActive() {
        return this.renderer.snapshot();
    }

    public void setFrameDropEnabled(boolean isHighProfile) {
        this.channels.getEncoder().setHighProfile(isHighProfile);
    }

    /**
     * Uses the same lookup as getCapability; a placeholder returns null stats, so callers must
     * handle null.
     */
    public EncodeStatInfo getEncodeStats(int videoType) {
        return this.channels.peekChannel(VideoEncodeType.find(videoType)).getEncodeStats();
    }

    public boolean isCapturing() {
        return this.capturer.isCapturing();
    }

    public String getCaptureState() {
        return this.capturer.getCapturerName();
    }

    public boolean isPublishEnabled() {
        return this.channels.getEncoder().isFrameFilter();
    }

    public boolean isEncoderActive() {
        return this.channels.getEncoder().isReady();
    }

    public boolean isSending() {
        return this.channels.getEncoder().isHighProfile();
    }

    public int getEncodeLevel() {
        return this.channels.getEncoder().getFrameFilterFormat();
    }

    public boolean isCapturePaused() {
        return this.capturer.isExternalSource();
    }

    public void stopCapture() {
        this.capturer.stop();
    }

    public Resolution getCaptureCapability() {
        return this.capturer.getCurrentFormat();
    }

    public Resolution getEncodeCapability() {
        return this.capturer.getRequestedFormat();
    }

    /**
     * Iterates the live channel map, so it must run inside runWithReadLock, as setVideoProfile
     * does.
     */
    private void applyToChannels(boolean isRestart) {
        for (VideoEncoder videoEncoder : (Collection<VideoEncoder>) this.channels.channelValues()) {
            if (videoEncoder != null) {
                videoEncoder.setPaused(isRestart);
            }
        }
    }

    /**
     * Hands an external capturer to CaptureManager and returns its result unchanged.
     */
    public int startCapture(IVideoCapturer capturer) {
        return this.capturer.setCapturer(capturer);
    }
}
