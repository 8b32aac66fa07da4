/*
 * Encodes captured video for one stream type on its own looper thread and pushes the packed output
 * to a native transport. Callers hand frames to encodeFrame, which keeps only the newest frame in
 * a single slot and posts work to the worker thread. There, frames pass frame-rate dropping and
 * geometry and rate change detection, and the native codec is re-registered when needed. The frame
 * is then cropped, mirrored and rotated before native encoding. Encoded output returns through
 * onEncoded on the worker, where it is copied, packed and sent. Settings from other threads are
 * written under stateLock and applied lazily on the next frame, while source geometry and the
 * frame-rate cap share sizeLock.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.firstsend.AudioStateEvent;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.config.VideoBitrateTable;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.VideoFpsController;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.EncoderSettings;
import com.netease.nrtc.video.codec.VideoCodecNames.CodecSpec;
import com.netease.nrtc.video.coding.VideoPacketCodec.VideoPacketPacker;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.processing.FrameInfo;
import com.netease.yunxin.base.thread.ThreadChecker;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves both as the encoder front end and as the native encoder's output callback, which
 * initNative registers.
 */
class VideoSender extends VideoEncoder implements FrameEncodedCallback {

    private Context context;
    final SenderManager.VideoEncodeType videoType;
    private final SenderShared sessionHost;
    private NativeFrameBridge transport;
    private VideoListener statsReporter;
    private final LooperThread workThread;
    private ThreadChecker threadChecker;
    private VideoNative nativeEncoder;
    private VideoPacketPacker packetizer;

    /**
     * Last source width seen; with sourceHeight and sourceRotation, and guarded by sizeLock, it
     * lets encodeFrame2 spot geometry changes.
     */
    private int sourceWidth;

    /**
     * Stamped on each sent frame and advanced only on key frames, wrapping from 127 back to 0, so
     * values stay in 0..126.
     */
    private byte pictureId = 0;
    /**
     * Crop size last derived from the capture format; frames with unchanged geometry reuse it.
     */
    private int scaledWidth;
    private int scaledHeight;

    private long sentFrameCount = 0;

    /**
     * Frame-rate cap taken from the int passed with each frame; getTargetFrameRate uses the
     * smaller of this and the controller's target.
     */
    private int maxFrameRate;
    private final Object sizeLock = new Object();

    /**
     * current holds the requested geometry and qos; target holds what the native codec last
     * accepted.
     */
    private EncodeResolutionPair encodeParams = new EncodeResolutionPair();

    private int sourceHeight;
    private int sourceRotation;

    // forces the crop size to be recomputed on the next frame
    boolean needCropUpdate = true;

    // forces the codec to be registered again on the next frame
    boolean needCodecReset = true;

    private CodecSpec codecInfo = new CodecSpec(1);
    private int targetBitrate = 0;

    /**
     * Set by setTargetBitrate and applied on the worker in updateCodec; registerCodec also clears
     * them because a registration already uses the latest values.
     */
    boolean frameRateChanged;
    boolean bitrateChanged;
    /**
     * Guards the codec flags, encodeParams, codecInfo and targetBitrate, and SenderStateListener
     * uses it too; getTargetFrameRate takes sizeLock while this lock is held.
     */
    final Object stateLock = new Object();

    /**
     * Single-slot handoff from the calling thread to the worker, holding one retained reference to
     * a frame and its info.
     */
    static class PendingFrame {
        private VideoFrame frame;
        private FrameInfo frameSource;
        private boolean hasFrame;

        private PendingFrame() {
        }

        public void clear() {
            // processPendingFrame resets only hasFrame after taking the references, so this check
            // keeps clear from releasing a frame the worker now owns.
            if (!hasFrame) {
                return;
            }
            if (frame != null) {
                frame.release();
                frame = null;
            }
            if (frameSource != null) {
                frameSource.release();
                frameSource = null;
            }
            hasFrame = false;
        }

        /**
         * Retains both objects so they outlive the caller's own release; encodeFrame clears any
         * held frame first so each retain is balanced.
         */
        public void set(VideoFrame input, FrameInfo source) {
            hasFrame = true;
            frame = input;
            frameSource = source;
            frame.retain();
            frameSource.retain();
        }
    }

    private final Object frameLock = new Object();

    private final PendingFrame pendingFrame = new PendingFrame();

    /**
     * Reusable copy of encoded output, replaced only when a longer frame arrives.
     */
    private byte[] frameBuffer;

    private VideoFpsController frameRateController = new VideoFpsController("VideoSender");

    private boolean firstFrameSent = false;

    /**
     * While encoding is active, the first two frames that pass registration are discarded, and
     * only afterwards are frames counted in inputFrameCount.
     */
    private int skipFrames = 2;

    private EncodedFrame frameInfo = new EncodedFrame();
    /**
     * Both are set through setResolution and checked in encodeFrame2 only when skipInterval is -1.
     * A key frame request drops one frame and resets itself, while a recovery request drops every
     * frame until it is cleared.
     */
    private AtomicBoolean keyFrameRequested = new AtomicBoolean(false);
    private AtomicBoolean recoveryRequested = new AtomicBoolean(false);
    // -1 disables interval based frame skipping
    private int skipInterval = -1;

    /**
     * Requested size, rotation and qos scale. Each setter recomputes the aligned sizes as the
     * qos-scaled size passed through VideoUtils.alignment; for example, 640x360 at qos 0.5 asks
     * alignment for 320 and 180.
     */
    static class EncodeResolution {
        private float qos = 1.0f;
        private int width;
        private int height;
        private int alignedWidth;
        private int alignedHeight;
        private int rotation;

        private EncodeResolution() {
        }

        /**
         * Reduces modulo 360, so 450 counts as a quarter turn, but Java's remainder keeps -90 as
         * -90, which does not match.
         */
        private static boolean isQuarterTurn(int degrees) {
            degrees %= 360;
            return degrees == 90 || degrees == 270;
        }

        private void setQos(float val) {
            qos = val;
            updateAligned();
        }

        private void updateAligned() {
            alignedWidth = VideoUtils.alignment(width * qos);
            alignedHeight = VideoUtils.alignment(height * qos);
        }

        private void setSize(int w, int h, int degrees) {
            width = w;
            height = h;
            rotation = degrees;
            updateAligned();
        }

        private void setRotation(int degrees) {
            // Only recomputes the aligned sizes under the current global alignment; the argument
            // is not stored.
            updateAligned();
        }

        /**
         * Width and height swap for 90 and 270 degrees, so aligned 640x360 at 90 degrees encodes
         * as 360x640.
         */
        int getEncodeWidth() {
            return isQuarterTurn(rotation) ? getAlignedHeight() : getAlignedWidth();
        }

        int getEncodeHeight() {
            return isQuarterTurn(rotation) ? getAlignedWidth() : getAlignedHeight();
        }

        int getAlignedWidth() {
            return alignedWidth;
        }

        int getAlignedHeight() {
            return alignedHeight;
        }

        /**
         * Requires at least 1024 aligned pixels, for example 32x32; below that, registerCodec
         * resets qos to 1.
         */
        public boolean isHighResolution() {
            return getAlignedWidth() * getAlignedHeight() >= 32 * 32;
        }

        void copyFrom(EncodeResolution other) {
            // qos is set before the size so the last updateAligned sees both copied values.
            setQos(other.qos);
            setSize(other.width, other.height, other.rotation);
        }

        boolean differsFrom(EncodeResolution other) {
            // qos is left out; qosChanged tracks it separately so a qos-only change takes the
            // lighter re-registration path.
            return other.width != width || other.height != height || other.rotation != rotation;
        }

        boolean qosChanged(EncodeResolution other) {
            return other.qos != qos;
        }

        @Override
        public String toString() {
            return "EncodeRes{" +
                    "w=" + width +
                    ", h=" + height +
                    ", qos=" + qos +
                    ", ws=" + alignedWidth +
                    ", hs=" + alignedHeight +
                    ", r=" + rotation +
                    '}';
        }
    }

    static class EncodeResolutionPair {
        private EncodeResolution current = new EncodeResolution();
        private EncodeResolution target = new EncodeResolution();

        private EncodeResolutionPair() {
        }

        public EncodeResolution getCurrent() {
            return current;
        }

        public EncodeResolution getTarget() {
            return target;
        }

        boolean isChanged() {
            return current.differsFrom(target);
        }

        boolean isQosChanged() {
            return current.qosChanged(target);
        }

        /**
         * Marks the current request as applied; registerCodec calls it only after a successful
         * registration, so isChanged stays false until a later setSize differs.
         */
        void commit() {
            target.copyFrom(current);
        }
    }

    private SenderShared.StateListener sessionListener;

    private long inputFrameCount = 0;
    private long encodedFrameCount = 0;

    /**
     * Counts fallbacks from hardware to software encoding; getEncodeStats reads it and resets it
     * to zero.
     */
    private AtomicInteger fallbackCount = new AtomicInteger(0);

    /**
     * The worker is started before initNative runs synchronously on it, so the thread checker
     * binds to the worker. The session listener is added only once the native encoder exists.
     */
    private VideoSender(Context context, SenderManager.VideoEncodeType type, SenderShared sessionInfo, NativeFrameBridge framePusher, int frameRate) {
        this.sessionListener = new SenderStateListener(this);
        this.context = context;
        videoType = type;
        sessionHost = sessionInfo;
        transport = framePusher;
        statsReporter = sessionInfo.getOwner();
        workThread = new LooperThread("nrtc_video_tx_" + type.videoType(), -8);
        packetizer = new VideoPacketPacker();
        frameRateController.setTraceId(type.videoType());
        frameRateController.setTargetFrameRate(frameRate);
        workThread.start();
        threadChecker = new ThreadChecker();
        nativeEncoder = new VideoNative();
        workThread.runSync(() -> initNative(sessionInfo, type));
        sessionHost.addListener(sessionListener);
        frameRateController.resetReportTimer();
    }

    private void setBitrate(int bitrate) {
        threadChecker.checkIsOnValidThread();
        synchronized (stateLock) {
            nativeEncoder.setBitrate2(bitrate);
        }
    }

    /**
     * Must run on the worker, because attachThread binds threadChecker to the calling thread and
     * later checks compare against that thread.
     */
    private void initNative(SenderShared sessionInfo, SenderManager.VideoEncodeType type) {
        nativeEncoder.create(0);
        nativeEncoder.setEncodedCallback(this);
        nativeEncoder.registerAvRecording(sessionInfo.getProfileBitrate(type));
        threadChecker.attachThread();
    }

    void logInfo(String message) {
        Trace.i("VideoSender", videoType.videoType, message);
    }

    /**
     * Runs on the worker. It takes the pending frame under frameLock, encodes it outside the lock
     * and then drops the references that set() retained. A post whose frame was already taken by
     * an earlier post returns without doing anything, and a post whose frame was replaced handles
     * the newer frame.
     */
    private void processPendingFrame(String traceId, CaptureManager capture, SenderRenderer renderer, int bufferId) {
        ProfileManager.getBackend().end(traceId);
        VideoFrame frame;
        FrameInfo source;
        synchronized (frameLock) {
            if (!pendingFrame.hasFrame) {
                return;
            }
            frame = pendingFrame.frame;
            source = pendingFrame.frameSource;
            // Clearing only the flag hands both references to this method, so a concurrent clear
            // or set cannot release them.
            pendingFrame.hasFrame = false;
        }
        encodeFrame2(capture, renderer, source, frame, bufferId);
        frame.release();
        source.release();
    }

    private void handleEncodedFrame(ByteBuffer data, int length, int w, int h, byte frameType, byte codecFlag, long timestamp, int orientation, int duration) {
        threadChecker.checkIsOnValidThread();
        String packTrace = ProfileManager.getBackend().begin("send", "send_post", getVideoTypeString(), 300);
        // The array only grows; reading from position zero up to length copies exactly the encoded
        // bytes out of the native buffer.
        if (frameBuffer == null || frameBuffer.length < length) {
            frameBuffer = new byte[length];
        }
        ((Buffer) data).rewind();
        ((Buffer) data).limit(length);
        data.get(frameBuffer, 0, length);
        frameInfo.width = w;
        frameInfo.height = h;
        frameInfo.dataLen = length;
        frameInfo.data = frameBuffer;
        frameInfo.frameType = frameType;
        frameInfo.temporalId = codecFlag;
        frameInfo.timestampMs = timestamp;
        frameInfo.rotation = orientation;
        frameInfo.encodeCostTimeMs = duration;
        frameInfo.frameCaptureIntervalMs = sessionHost.getFrameInterval();
        // Output is sent only when the session is mirrored and this profile is enabled.
        // shouldEncode also accepts merely active profiles, so such frames are encoded but not
        // sent.
        if (shouldCaptureFrames()) {
            sendEncodedFrame();
        }
        ProfileManager.getBackend().end(packTrace);
        ProfileManager.getBackend().endWithId("summary", "sdk_send", getVideoTypeString(), String.valueOf(timestamp + EngineConfig2.startTimestamp));
    }

    void setSendEnabled(boolean enabled, boolean immediate) {
        // Only an enable that is not the first-time notification forces re-registration; a disable
        // only logs.
        boolean triggerReset = !immediate && enabled;
        logInfo(" enable sending -> " + enabled);
        if (triggerReset) {
            synchronized (stateLock) {
                needCodecReset = true;
            }
        }
    }

    public static VideoSender create(Context context, SenderManager.VideoEncodeType type, SenderShared session, NativeFrameBridge bridge, int frameRate) {
        return new VideoSender(context, type, session, bridge, frameRate);
    }

    /**
     * Runs on the worker and does per-frame decisions in order: rate drop, geometry and cap change
     * detection, crop sizing, a one-time first-frame notice and, when active, codec update
     * followed by crop, mirror, rotate and encode.
     */
    private void encodeFrame2(CaptureManager capture, SenderRenderer renderer, FrameInfo source, VideoFrame frame, int bufferId) {
        threadChecker.checkIsOnValidThread();
        long timestamp = frame.getTimestampMs();
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        // Each arrival is recorded before the drop check, so the controller's input rate includes
        // dropped frames.
        frameRateController.recordFrame();
        if (frameRateController.shouldDrop()) {
            frameRateController.countFpsDrop();
            return;
        }
        boolean active = shouldEncode();
        boolean resChanged;
        boolean fpsChanged;
        synchronized (sizeLock) {
            if (sourceWidth == width && sourceHeight == height && sourceRotation == rotation) {
                resChanged = false;
            } else {
                sourceWidth = width;
                sourceHeight = height;
                sourceRotation = rotation;
                resChanged = true;
            }
            // The per-frame int is treated as the frame-rate cap. A new value makes updateCodec
            // reapply the frame rate when no re-registration is due.
            if (maxFrameRate != bufferId) {
                maxFrameRate = bufferId;
                fpsChanged = true;
            } else {
                fpsChanged = false;
            }
        }
        synchronized (stateLock) {
            // A pending crop request counts as a geometry change even when the frame size is
            // unchanged.
            if (this.needCropUpdate) {
                this.needCropUpdate = false;
                resChanged = true;
            }
        }
        int targetWidth = this.scaledWidth;
        int targetHeight = this.scaledHeight;
        if (resChanged) {
            Resolution res = capture.getFormatForType(videoType);
            // Fits the source into the requested capture format with alignment, and the result
            // becomes the requested encode size.
            Size scaled = VideoUtils.scaleSizeWithAlignment(width, height, res.width, res.height);
            int cropW = scaled.getWidth();
            int cropH = scaled.getHeight();
            logInfo(String.format("sender video crop scale input (%d x %d) request (%d x %d) -> final (%d x %d)", width, height, res.width, res.height, cropW, cropH));
            this.scaledWidth = cropW;
            this.scaledHeight = cropH;
            targetWidth = cropW;
            targetHeight = cropH;
        }
        // Fires once per sender on the first frame past rate dropping, even if encoding is
        // inactive.
        if (!firstFrameSent) {
            if (statsReporter != null) {
                statsReporter.onFirstFrameAvailable(getSessionId());
            }
            firstFrameSent = true;
            Trace.i("VideoSender", getSessionId(), "onFirstFrameAvailable. " + videoType.name());
        }
        int encodeAngle = source.getEncodeRotation();
        int finalRotation = source.getSendRotation();
        int encodeRotation = encodeAngle % 360;
        if (active) {
            // Format 16 is treated as texture input, which makes registerCodec pass the session's
            // EGL context.
            boolean useSurface = frame.getBuffer().getFormat() == 16;
            int status = updateCodec(targetWidth, targetHeight, encodeRotation, fpsChanged, useSurface);
            // The failed request is never committed, so the next frame sees the geometry
            // difference again and retries registration.
            if (status < 0) {
                logError("failed to register codec targetW: " + targetWidth + " targetH: " + targetHeight + " resetFrameRate: " + fpsChanged + " surfaceHW: " + useSurface);
                return;
            }
            if (skipFrames <= 0) {
                inputFrameCount++;
                // For example, with skipInterval 3 only the 3rd, 6th, 9th and later multiples of 3
                // among counted inputs are encoded.
                if (skipInterval != -1 && inputFrameCount % skipInterval != 0) {
                    return;
                }
                if (keyFrameRequested.get() && skipInterval == -1) {
                    keyFrameRequested.set(false);
                    return;
                }
                if (recoveryRequested.get() && skipInterval == -1) {
                    return;
                }
                String encodeTrace = ProfileManager.getBackend().begin("send", "encode_proc", getVideoTypeString(), 110);
                // Scales to the last registered aligned size rather than the current request, so
                // the buffers match the codec's configuration.
                int cropWidth = encodeParams.getTarget().getAlignedWidth();
                int cropHeight = encodeParams.getTarget().getAlignedHeight();
                VideoFrame.Buffer workingBuffer = frame.getBuffer().cropAndScale(0, 0, width, height, cropWidth, cropHeight);
                boolean needFlip = source.isMirror();
                VideoFrame.Buffer flipped = workingBuffer.mirror(false, needFlip);
                renderer.onFrameRotated("VideoSender_mirror_" + needFlip, source, flipped, 0);
                renderer.onFrameRotated("VideoSender_mirror_" + needFlip, source, flipped, frame.getRotation());
                // Rotates by the raw encode angle, while the codec was registered with that angle
                // modulo 360.
                VideoFrame.Buffer rotated = flipped.rotate(encodeAngle);
                renderer.onFrameRotated("VideoSender_encodeRotate_" + encodeAngle, source, rotated, 0);
                renderer.onFrameRotated("VideoSender_encodeRotate_" + encodeAngle, source, rotated, frame.getRotation());
                // The intermediates are released here; rotated is owned by finalFrame and freed
                // with it.
                workingBuffer.release();
                flipped.release();
                VideoFrame finalFrame = new VideoFrame(rotated, finalRotation, timestamp);
                renderer.onFrameRotated("VideoSender_sendRotation_" + finalRotation, source, rotated, finalRotation);
                encodedFrameCount++;
                ProfileManager.getBackend().end(encodeTrace);
                ProfileManager.getBackend().beginWithId("send", "encode_frame", getVideoTypeString(), String.valueOf(finalFrame.getTimestampMs()), 200);
                int result = nativeEncoder.encodeFrame(finalFrame);
                // Only error -13 on a hardware codec triggers the fallback: hardware encoding is
                // disabled and the next frame re-registers.
                if (result < 0 && isEncoding() && result == -13) {
                    fallbackCount.incrementAndGet();
                    logError("encode failed, fallback to sw!");
                    synchronized (stateLock) {
                        VideoCodecSelector.setEncoderHwEnabled(false);
                        VideoCodecSelector.setForceHardwareEncoder(false);
                        needCodecReset = true;
                    }
                }
                finalFrame.release();
            } else {
                skipFrames--;
            }
        }
    }

    private void logDebug(String message) {
        Trace.d("VideoSender", videoType.videoType, message);
    }

    /**
     * The compat alignment applies only to hardware codecs with buffer input (force is the texture
     * flag). Every other case resets to the default alignment. The setRotation call recomputes the
     * current aligned sizes under the new value before registerCodec reads them.
     */
    private void applyAlignment(boolean force) {
        if (isEncoding() && !force && CompatManager.isEnabled(ConfigKeys.HW_ENCODER_ALIGNMENT_BLACKLIST)) {
            int align = CompatManager.getInt(ConfigKeys.HW_ENCODER_ALIGNMENT_BLACKLIST, VideoUtils.getAlignmentDefault());
            VideoUtils.setAlignment(align);
            encodeParams.getCurrent().setRotation(align);
            if (align != VideoUtils.getAlignmentDefault()) {
                logInfo("alignment from Compat: " + align);
            }
        } else {
            VideoUtils.setAlignment(VideoUtils.getAlignmentDefault());
        }
    }

    private byte[] encodedBuffer;

    /**
     * Same rule as setSendEnabled: only a later enable forces re-registration.
     */
    final void setPublishEnabled(boolean enabled, boolean immediate) {
        boolean triggerReset = !immediate && enabled;
        logInfo("[Subscribe] enable publish -> " + enabled);
        if (triggerReset) {
            synchronized (stateLock) {
                needCodecReset = true;
            }
        }
    }

    /**
     * Makes up to three registration attempts and returns the last result. The first is plain. The
     * second runs after disabling hardware, if the current codec is hardware. The third runs after
     * clearing EngineConfig2.isInitialized, if the codec id then matches 5.
     */
    private int registerCodecSafe(boolean qosUpdate, boolean textureInput) {
        logInfo("register codec safe fromQos: " + qosUpdate);
        int result = registerCodec(qosUpdate, textureInput);
        if (result != 0) {
            if (isEncoding()) {
                fallbackCount.incrementAndGet();
                logError("register codec failed, fallback to sw!");
                VideoCodecSelector.setEncoderHwEnabled(false);
                VideoCodecSelector.setForceHardwareEncoder(false);
                result = registerCodec(qosUpdate, textureInput);
                if (result != 0) {
                    logError("register codec failed again!");
                }
            }
            if (result != 0 && isCodecFlagSet()) {
                EngineConfig2.isInitialized = false;
                result = registerCodec(qosUpdate, textureInput);
                if (result != 0) {
                    logError("register codec failed again!");
                }
            }
        }
        return result;
    }

    private void logError(String message) {
        Trace.e("VideoSender", videoType.videoType, message);
    }

    /**
     * Builds the codec config for the current request, picks alignment and bitrate, and registers
     * with the native encoder, all under stateLock. Only a successful result commits the request
     * as applied.
     */
    private int registerCodec(boolean qosUpdate, boolean useTexture) {
        threadChecker.checkIsOnValidThread();
        logInfo("register codec, from qos: " + qosUpdate);
        int targetFps = getTargetFrameRate();
        if (useTexture) {
            nativeEncoder.setHwAcceleration(sessionHost.getEglContext());
        } else {
            nativeEncoder.setHwAcceleration(null);
        }
        int result;
        synchronized (stateLock) {
            SenderShared.CodecInfo info = sessionHost.getCodecInfo();
            int protocol = sessionHost.getProtocolVersion();
            boolean highRes = encodeParams.getCurrent().isHighResolution();
            // qos is kept only for qos-triggered registrations of sizes with at least 1024 aligned
            // pixels; any other case encodes at full scale.
            if (!qosUpdate || !highRes) {
                if (!highRes) {
                    logWarn("pending param check failed: " + encodeParams.getCurrent().toString());
                }
                encodeParams.getCurrent().setQos(1.0f);
            }
            codecInfo = VideoCodecSelector.createEncoderConfig(context, info.getCodecType(), encodeParams.getCurrent().getEncodeWidth(), encodeParams.getCurrent().getEncodeHeight(), videoType, EngineConfig2.isInitialized);
            applyAlignment(useTexture);
            int encWidth = encodeParams.getCurrent().getEncodeWidth();
            int encHeight = encodeParams.getCurrent().getEncodeHeight();
            // Only full registrations reload the default bitrate from the table; qos updates keep
            // the current targetBitrate.
            if (!qosUpdate) {
                VideoBitrateTable.getInstance().updateConfig(encWidth, encHeight, targetFps, videoType.videoType());
                targetBitrate = VideoBitrateTable.getInstance().getDefaultBitrate(videoType.videoType());
                logInfo("default video config:" + encWidth + "x" + encHeight + "@" + targetFps + "@" + (targetBitrate / 1000) + "kbps");
            }
            logDebug("register codec, pending: " + encodeParams.getCurrent().toString());
            int tier = VideoCodecSelector.getDeviceTier();
            String settingsJson = "";
            // Encoder settings are sent only when the protocol version is above zero and the codec
            // id matches 1; otherwise the JSON stays empty.
            if (protocol > 0 && codecInfo.matchesCodecId(1)) {
                EncoderSettings settings = new EncoderSettings();
                settings.temporalLayerNum = 1;
                settings.intraPeriod = targetFps;
                settings.numRefFrames = 1;
                // Frame skipping needs both the shared flag and a size level of at least 4.
                settings.frameSkip = info.isFrameSkip() && VideoCodecSelector.levelForSize(encWidth, encHeight) >= 4 ? true : false;
                settingsJson = settings.toJson();
            }
            String modeTag = useTexture ? "_tex" : "_buf";
            String logCodecName = codecInfo.getName() + modeTag;
            logInfo("register codec:" + logCodecName + "@" + encWidth + "x" + encHeight + "@" + targetFps + "@" + (targetBitrate / 1000) + "kbps@" + tier);
            result = nativeEncoder.registerSendCodec2(codecInfo.getCodecId(), encWidth, encHeight, targetFps, targetBitrate, 5242880, tier, info.isHighProfileSupported(), settingsJson, videoType.videoType);
            if (result < 0) {
                logError("registerSendCodec failed " + result);
            }
            if (result == 0) {
                encodeParams.commit();
                EncodeResolution applied = encodeParams.getTarget();
                logInfo("apply encode param applied: " + applied);
                // Only the High stream reports its codec, size and rate to the profile sink.
                if (videoType == SenderManager.VideoEncodeType.High) {
                    ProfileManager.getSink().setCodec(logCodecName);
                    ProfileManager.getSink().setResolution(applied.getAlignedWidth(), applied.getAlignedHeight());
                    ProfileManager.getSink().setFrameRate(targetFps);
                }
            }
            // Cleared even on failure, since the registration already used the latest bitrate and
            // frame rate.
            bitrateChanged = false;
            frameRateChanged = false;
        }
        sessionHost.setProfileLimit(videoType, codecInfo.getCodecId());
        return result;
    }

    private void logWarn(String message) {
        Trace.w("VideoSender", videoType.videoType, message);
    }

    private boolean shouldCaptureFrames() {
        return sessionHost.isMirror() && sessionHost.isProfileEnabled(videoType);
    }

    private boolean shouldEncode() {
        // Looser than shouldCaptureFrames: an active but not enabled profile still encodes.
        return sessionHost.isMirror() && (sessionHost.isProfileEnabled(videoType) || sessionHost.isProfileActive(videoType));
    }

    /**
     * First applies pending rate and bitrate, then records the request and chooses the cheapest
     * sufficient action: a full re-registration, then a qos-only re-registration, then a
     * frame-rate reapply, then nothing. For example, a qos change from 1.0 to 0.5 with the same
     * size takes the second path.
     */
    private int updateCodec(int targetW, int targetH, int rotation, boolean resetFrameRate, boolean textureInput) {
        threadChecker.checkIsOnValidThread();
        boolean needReset;
        boolean qosReset;
        synchronized (stateLock) {
            if (frameRateChanged) {
                applyFrameRate();
                frameRateChanged = false;
            }
            if (bitrateChanged) {
                setBitrate(targetBitrate);
                bitrateChanged = false;
            }
            encodeParams.getCurrent().setSize(targetW, targetH, rotation);
            if (encodeParams.isChanged()) {
                needCodecReset = true;
            }
            needReset = needCodecReset;
            qosReset = encodeParams.isQosChanged();
        }
        if (needReset) {
            int result = registerCodecSafe(false, textureInput);
            synchronized (stateLock) {
                // Cleared whether or not registration succeeded; a still uncommitted geometry sets
                // it again on the next frame.
                needCodecReset = false;
            }
            return result;
        } else if (qosReset) {
            return registerCodecSafe(true, textureInput);
        } else if (resetFrameRate) {
            return applyFrameRate();
        } else {
            return 0;
        }
    }

    private int applyFrameRate() {
        threadChecker.checkIsOnValidThread();
        int rate = getTargetFrameRate();
        synchronized (stateLock) {
            return nativeEncoder.setTargetFrameRate((float) rate);
        }
    }

    private String getVideoTypeString() {
        return String.valueOf(videoType.videoType);
    }

    /**
     * Fills frame metadata, packs it with the session's protocol version and pushes it, reporting
     * key frames as 2 and others as 1.
     */
    private void sendEncodedFrame() {
        threadChecker.checkIsOnValidThread();
        int version = sessionHost.getProtocolVersion();
        if (frameInfo.frameType == 1) {
            pictureId++;
            if (pictureId == 127) {
                pictureId = 0;
            }
        }
        frameInfo.pictureId = pictureId;
        frameInfo.layerId = 0;
        frameInfo.keyFrame = false;
        if (frameInfo.frameType == 1) {
            frameInfo.keyFrame = true;
        }
        // Leaves 24 bytes beyond the payload for the packer's output, and grows only when needed.
        if (encodedBuffer == null || encodedBuffer.length < frameInfo.dataLen + 24) {
            encodedBuffer = new byte[frameInfo.dataLen + 24];
        }
        int packedLength = packetizer.pack(frameInfo, encodedBuffer, version);
        if (transport == null || packedLength == -1) {
            logError("send drop, len = " + packedLength);
            return;
        }
        transport.pushVideoFrame(encodedBuffer, packedLength, videoType.videoType(), frameInfo.keyFrame ? 2 : 1, frameInfo.encodeCostTimeMs, frameInfo.frameCaptureIntervalMs);
        // The send event is added only when trySetThirdFlag reports true for this session.
        if (StatsCollector.getInstance().trySetThirdFlag(getSessionId(), 1)) {
            NrtcReport.addEvent(new AudioStateEvent(1));
        }
        sentFrameCount++;
    }

    private boolean isCodecFlagSet() {
        synchronized (stateLock) {
            return codecInfo.matchesCodecId(5);
        }
    }

    /**
     * For example, a cap of 30 with a controller target of 15 yields 15; the cap is 0 until the
     * first frame arrives.
     */
    private int getTargetFrameRate() {
        int manualLimit = frameRateController.getTargetFps();
        synchronized (sizeLock) {
            return Math.min(maxFrameRate, manualLimit);
        }
    }

    private long getSessionId() {
        return sessionHost.getSessionId();
    }

    /**
     * Unbinds rendering and recording before disposing; flush runs this on the worker.
     */
    private void releaseNative() {
        nativeEncoder.setRender(0);
        nativeEncoder.registerAvRecording(0);
        nativeEncoder.dispose();
    }

    private void flushNative() {
        // Asks the native encoder for a key frame; start posts it to the worker.
        nativeEncoder.requestKeyFrame2();
    }

    @Override
    public int encodeFrame(CaptureManager capture, SenderRenderer renderer, FrameInfo source, VideoFrame frame, int extraData) {
        String trace = ProfileManager.getBackend().beginMultiThread("send", "video_proc_post", getVideoTypeString(), 101);
        synchronized (frameLock) {
            if (pendingFrame.hasFrame) {
                frameRateController.countBufferDrop();
                pendingFrame.clear();
            }
            pendingFrame.set(frame, source);
        }
        workThread.post(() -> processPendingFrame(trace, capture, renderer, extraData));
        return 0;
    }

    @Override
    public Resolution getEncoderFormat(CaptureManager capture) {
        int width;
        int height;
        synchronized (stateLock) {
            width = encodeParams.getTarget().getEncodeWidth();
            height = encodeParams.getTarget().getEncodeHeight();
            // A non-positive area, as before any successful registration, is reported as 0x0.
            if (width * height <= 0) {
                width = 0;
                height = 0;
            }
        }
        return capture.createFormat(width, height);
    }

    @Override
    public void start() {
        workThread.post(this::flushNative);
    }

    @Override
    public void setResolution(int number, int value) {
        if (value == 0) {
            keyFrameRequested.set(number == 1 ? true : false);
        } else if (value == 1) {
            recoveryRequested.set(number == 1 ? true : false);
        } else if (number == 1) {
            skipInterval = value;
        } else if (number == 0) {
            skipInterval = -1;
        }
    }

    @Override
    public void setTargetBitrate(int bitrate, int fps, float qos) {
        synchronized (stateLock) {
            if (bitrate > 0 && bitrate != targetBitrate) {
                targetBitrate = bitrate;
                bitrateChanged = true;
            }
            if (fps > 0 && fps != getTargetFrameRate()) {
                frameRateController.setTargetFrameRate(fps);
                frameRateChanged = true;
            }
            encodeParams.getCurrent().setQos(qos);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        synchronized (stateLock) {
            // Pausing marks the crop size for recomputation; resuming clears any pending crop
            // request.
            needCropUpdate = paused;
        }
        frameRateController.resetReportPeriod();
    }

    @Override
    public void release() {
        synchronized (stateLock) {
            // Re-derives the encoder config for the applied size and requests re-registration on
            // the next frame when the result is not the same object as codecInfo.
            if (codecInfo != VideoCodecSelector.createEncoderConfig(context, sessionHost.getCodecInfo().getCodecType(), encodeParams.getTarget().getEncodeWidth(), encodeParams.getTarget().getEncodeHeight(), videoType, EngineConfig2.isInitialized)) {
                needCodecReset = true;
                logInfo("reset video codec");
            }
        }
    }

    @Override
    public void flush() {
        logInfo("dispose");
        workThread.runSync(this::releaseNative);
        synchronized (frameLock) {
            pendingFrame.clear();
        }
        sessionHost.removeListener(sessionListener);
        workThread.quit();
        long dropCount = inputFrameCount - encodedFrameCount;
        logInfo("statistics -> (send:" + sentFrameCount + ", drop by qos:" + dropCount + ")");
    }

    @Override
    public boolean isEncoding() {
        // True when the current codec id is a hardware codec.
        boolean hardware;
        synchronized (stateLock) {
            hardware = VideoCodecSelector.isHardwareCodec(codecInfo.getCodecId());
        }
        return hardware;
    }

    @Override
    public EncodeStatInfo getEncodeStats() {
        EncodeStatInfo info = nativeEncoder.getEncodeStats();
        CodecSpec spec = codecInfo;
        if (info != null) {
            info.setEncodeBitrateKbps(fallbackCount.getAndSet(0));
            info.setEncodeQp(spec != null ? spec.getCodecId() : 1);
        }
        return info;
    }

    @Override
    public int onEncoded(ByteBuffer data, int length, int width, int height, byte frameType, byte codecFlag, long timestamp, int orientation, int duration) {
        ProfileManager.getBackend().duration("duration", "encode_duration", getVideoTypeString(), 0);
        ProfileManager.getBackend().endWithId("send", "encode_frame", getVideoTypeString(), String.valueOf(timestamp));
        threadChecker.checkIsOnValidThread();
        handleEncodedFrame(data, length, width, height, frameType, codecFlag, timestamp, orientation, duration);
        return 0;
    }
}
