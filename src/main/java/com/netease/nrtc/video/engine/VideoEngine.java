/*
 * Forwards local-stream calls to a SenderManager and remote-stream calls to a ReceiverManager,
 * both built in the constructor. An atomic initialized flag gates most methods: they return a
 * default (false, null, an empty string, a 352x288 Resolution or -501) until create sets the flag
 * and again after dispose clears it and drops both managers. Calls keyed by a channel id go to the
 * sender when the id equals the stored local id (some also when it is 0), otherwise to the
 * receiver for that id. setLocalChannel therefore has to run after create and before such calls,
 * or the local id stays 0.
 */
package com.netease.nrtc.video.engine;

import android.content.Context;
import android.opengl.EGLContext;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.report.stream.StreamChangeEvent;
import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.channel.SenderManager.VideoEncodeType;
import com.netease.nrtc.video.codec.hardware.encoder.EncoderSupport;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VideoEngine wraps the local video sender and the remote video receivers.
 * The basic lifecycle of VideoEngine is
 * {@see #create}- marks the engine as initialized
 * {@see #dispose}- releases the sender and the receivers
 */
public class VideoEngine {

    private static final String TAG = "VideoEngine";

    /**
     * Sender-side manager; dispose sets it to null, which is why create refuses afterwards.
     */
    private SenderManager channel;
    /**
     * Receiver-side manager holding one receiver per remote channel id; also set to null by
     * dispose.
     */
    private ReceiverManager channelManager;

    /**
     * Compared against incoming ids to choose sender or receiver; 0 until setLocalChannel
     * succeeds.
     */
    private long localChannelId;

    /**
     * Atomic so that dispose's compareAndSet lets only one caller release the managers.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Both managers share the one listener; the engine stays unusable until create is called.
     */
    public VideoEngine(Context context, NativeFrameBridge bridge, VideoListener listener) {
        channel = new SenderManager(context, bridge, listener);
        channelManager = new ReceiverManager(context, listener);
        Trace.i(TAG, "video engine create");
    }

    /**
     * Logs on each early call, so the log shows which call arrived before create or after dispose.
     */
    private boolean isInitialized() {
        if (!initialized.get()) {
            Trace.i(TAG, "vie engine not initialized");
            return false;
        }
        return true;
    }

    public void dispose() {
        // Only a true-to-false transition releases, so a call before create or a repeated or
        // concurrent call does nothing; the sender is released before the receivers.
        if (initialized.compareAndSet(true, false)) {
            Trace.i(TAG, "vie dispose start");
            channel.release();
            channelManager.releaseAll();
            channel = null;
            channelManager = null;
            Trace.i(TAG, "vie dispose done");
        }
    }

    /**
     * Takes the EGL14 context type; a null context passes null on to both managers.
     */
    public boolean setSharedEglContext(EGLContext sharedContext) {
        Trace.i(TAG, "update shared egl context");
        if (!isInitialized()) {
            return false;
        }
        // The same wrapped context object is handed to both the sender and the receivers.
        EglBase.Context baseContext = sharedContext != null ? EglBase.createEglContext(sharedContext) : null;
        channel.setSharedEglContext(baseContext);
        channelManager.setEglContext(baseContext);
        return true;
    }

    /**
     * Same as the overload above, for the older javax.microedition EGL10 context type.
     */
    public boolean setSharedEglContext(javax.microedition.khronos.egl.EGLContext sharedContext) {
        Trace.i(TAG, "update shared egl context");
        if (!isInitialized()) {
            return false;
        }
        EglBase.Context baseContext = sharedContext != null ? EglBase.createEglContext(sharedContext) : null;
        channel.setSharedEglContext(baseContext);
        channelManager.setEglContext(baseContext);
        return true;
    }

    /**
     * Only sets the flag, because the managers are built in the constructor, and returns false once
     * dispose has cleared them. Every guarded method is a no-op or returns a default until this runs.
     */
    public boolean create() {
        Trace.i(TAG, "create");
        if (channel == null || channelManager == null) {
            return false;
        }
        initialized.set(true);
        return true;
    }

    public boolean isChannelReady(long remoteChannelId) {
        if (!isInitialized()) {
            return false;
        }
        return channelManager.isReceiverReady(remoteChannelId);
    }

    public boolean isChannelActive(long remoteChannelId) {
        if (!isInitialized()) {
            return false;
        }
        return channelManager.isReceiverActive(remoteChannelId);
    }

    /**
     * Ignored before create, leaving localChannelId at 0 so later id routing only matches 0.
     */
    public void setLocalChannel(long localChannelId) {
        Trace.i(TAG, "set local channel :" + localChannelId);
        if (!isInitialized()) {
            return;
        }
        this.localChannelId = localChannelId;
        // The local channel id itself is what setBandwidth receives.
        channel.setBandwidth(localChannelId);
    }

    public void createChannel(long remoteChannelId, int mediaType) {
        Trace.i(TAG, "create channel :" + remoteChannelId + ",ver " + mediaType);
        if (!isInitialized()) {
            return;
        }
        // Registers a receiver for this remote id with the given mediaType.
        channelManager.addReceiver(remoteChannelId, mediaType);
    }

    /**
     * Not gated by the initialized flag; forwards the rate straight to the receiver manager.
     */
    public void configureRemoteChannel(long remoteChannelId, int rate) {
        channelManager.setReceiverMode(remoteChannelId, rate);
    }

    public void destroyChannel(long remoteChannelId) {
        Trace.i(TAG, "destroy channel :" + remoteChannelId);
        if (!isInitialized()) {
            return;
        }
        channelManager.removeReceiver(remoteChannelId);
    }

    public void setDeviceOrientation(int orientation) {
        Trace.i(TAG, "set device orientation:" + orientation);
        if (!isInitialized()) {
            return;
        }
        // One orientation value goes to both sides: the sender's setBitrateMode and the receivers'
        // setRenderMode.
        channel.setBitrateMode(orientation);
        channelManager.setRenderMode(orientation);
    }

    public boolean isScreenCapture() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isCapturing();
    }

    public boolean isLocalVideoEnabled() {
        return isInitialized() && channel.isSending();
    }

    public void startSending() {
        Trace.i(TAG, "start sending");
        if (!isInitialized()) {
            return;
        }
        channel.setEnabled(true);
    }

    public void stopSending() {
        Trace.i(TAG, "stop sending");
        if (!isInitialized()) {
            return;
        }
        channel.setEnabled(false);
    }

    public void refreshVideoCodec(boolean toHigh) {
        Trace.i(TAG, "refresh video codec:" + toHigh);
        if (!isInitialized()) {
            return;
        }
        // true acts on the sender only; false calls startAll on the receivers and leaves the
        // sender untouched.
        if (toHigh) {
            channel.refreshHighCodec();
        } else {
            channelManager.startAll();
        }
    }

    public void setCaptureOrientation(int orientation) {
        Trace.i(TAG, "set capture orientation:" + orientation);
        if (!isInitialized()) {
            return;
        }
        channel.setEncodeMode(orientation);
    }

    public int getDisplayRotation() {
        if (!isInitialized()) {
            // Returns 1 when not initialized, otherwise the sender's encode level.
            return 1;
        }
        return channel.getEncodeLevel();
    }

    /**
     * The id here is an int, unlike the long ids elsewhere; the fallback is Resolution(352, 288,
     * 15), as in the two getters below.
     */
    public Resolution getSendFormat(int remoteChannelId) {
        if (!isInitialized()) {
            return new Resolution(352, 288, 15);
        }
        return channel.getCapability(remoteChannelId);
    }

    public Resolution getPreviewFormat() {
        if (!isInitialized()) {
            return new Resolution(352, 288, 15);
        }
        return channel.getEncodeCapability();
    }

    public Resolution getCaptureFormat() {
        if (!isInitialized()) {
            return new Resolution(352, 288, 15);
        }
        return channel.getCaptureCapability();
    }

    public void startPreview(int reqWidth, int reqHeight, int sendWidth, int sendHeight, int frameRate) {
        if (!isInitialized()) {
            Trace.e(TAG, "start preview , but not init");
            return;
        }
        // Logs only after the guard passes, unlike most methods, which log first.
        Trace.i(TAG, "start preview , request :" + reqWidth + "x" + reqHeight + ", preview :" + sendWidth + "x" + sendHeight + " @" + frameRate);
        channel.setCaptureProfile(reqWidth, reqHeight, sendWidth, sendHeight, frameRate);
    }

    public void setCaptureProfile(int reqWidth, int reqHeight, int encodeType) {
        if (!isInitialized()) {
            return;
        }
        // The int encodeType is mapped through VideoEncodeType.find before reaching
        // onVideoDropFrame.
        channel.onVideoDropFrame(reqWidth, reqHeight, VideoEncodeType.find(encodeType));
    }

    public void setCaptureSizeWithRatio(int width, int height, float nr, int max) {
        if (!isInitialized()) {
            return;
        }
        // max is likewise converted with VideoEncodeType.find; nr passes through unchanged.
        channel.updateEncoderProfile(width, height, nr, VideoEncodeType.find(max));
    }

    public void stopPreview() {
        Trace.i(TAG, "stop preview");
        if (!isInitialized()) {
            return;
        }
        channel.stopCapture();
    }

    public boolean setupLocalRenderer(IVideoRender renderer, int rawSize, boolean mirror) {
        Trace.i(TAG, "setup local video renderer");
        if (!isInitialized()) {
            return false;
        }
        return channel.addRender(renderer, mirror, rawSize);
    }

    public boolean setupRemoteRenderer(IVideoRender renderer, long remoteChannelId, int rawSize, boolean mirror) {
        Trace.i(TAG, "setup remote video renderer");
        if (!isInitialized()) {
            return false;
        }
        return channelManager.addRender(remoteChannelId, renderer, mirror, rawSize);
    }

    public void startRendering(long remoteChannelId) {
        Trace.i(TAG, "start rending:  " + remoteChannelId);
        if (!isInitialized()) {
            return;
        }
        // Id 0 or the local id goes to the sender; for example, with local id 5, a call for 5 sets
        // the sender's render mirror and a call for 7 enables the decoder of receiver 7.
        if (remoteChannelId == localChannelId || remoteChannelId == 0) {
            channel.setRenderMirror(true);
        } else {
            channelManager.enableDecoder(remoteChannelId);
        }
    }

    public void stopRendering(long remoteChannelId) {
        Trace.i(TAG, "stop rending:  " + remoteChannelId);
        if (!isInitialized()) {
            return;
        }
        // Mirrors startRendering's routing, clearing the sender flag or disabling the receiver
        // decoder.
        if (remoteChannelId == localChannelId || remoteChannelId == 0) {
            channel.setRenderMirror(false);
        } else {
            channelManager.disableDecoder(remoteChannelId);
        }
    }

    public boolean isRenderingActive() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isCapturePaused();
    }

    public void setVideoProfile(int reqWidth, int reqHeight, int sendWidth, int sendHeight, int frameRate) {
        if (!isInitialized()) {
            Trace.e(TAG, "setVideoProfile, but not init");
            return;
        }
        Trace.i(TAG, "set video profile , request :" + reqWidth + "x" + reqHeight + " , preview :" + sendWidth + "x" + sendHeight + " @" + frameRate);
        channel.setVideoProfile(reqWidth, reqHeight, sendWidth, sendHeight, frameRate);
    }

    public void setCaptureMode(int mode) {
        if (!isInitialized()) {
            return;
        }
        channel.forceKeyFrame(VideoEncodeType.find(mode));
    }

    public void setProtocolVersion(long remoteChannelId, int mediaType) {
        Trace.i(TAG, "set protocol version: channel " + remoteChannelId + ",version " + mediaType);
        if (!isInitialized()) {
            return;
        }
        // Only equality with the local id routes to the sender here; id 0 reaches the sender only
        // while the local id is still 0.
        if (remoteChannelId == localChannelId) {
            channel.setProtocolVersion(mediaType);
        } else {
            channelManager.setReceiverRotation(remoteChannelId, mediaType);
        }
    }

    public void setVideoCodecInfo(long remoteChannelId, int rate, boolean cropMode, boolean frameDrop) {
        Trace.i(TAG, "set video codec info: channel " + remoteChannelId + ",format " + rate + ",highProfile " + cropMode + ",skipFrame " + frameDrop);
        if (!isInitialized()) {
            return;
        }
        // For a remote id only rate is forwarded; cropMode and frameDrop are used for the local
        // channel only.
        if (remoteChannelId == localChannelId) {
            channel.configureEncoder(rate, cropMode, frameDrop);
        } else {
            channelManager.setReceiverFlag(remoteChannelId, rate);
        }
    }

    public void setAutoRotate(boolean autoRotate) {
        Trace.i(TAG, "set video auto rotate:" + autoRotate);
        if (!isInitialized()) {
            return;
        }
        // Applies the flag to the receiver manager, not to the sender.
        channelManager.setVideoEnabled(autoRotate);
    }

    public void setFrameFilter(boolean enabled) {
        Trace.i(TAG, "set frame filter: " + enabled);
        if (!isInitialized()) {
            return;
        }
        channel.setHardwareEncode(enabled);
    }

    public boolean isFrontCamera() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isEncoderActive();
    }

    public void setFrameFilterNew(boolean enabled) {
        Trace.i(TAG, "set frame filter new: " + enabled);
        if (!isInitialized()) {
            return;
        }
        channel.setMirrorEnabled(enabled);
    }

    public void setFrameFilterFormat(int rate) {
        Trace.i(TAG, "set frame filter format:" + rate);
        if (!isInitialized()) {
            return;
        }
        // The returned value is discarded; the call only passes rate to the sender.
        channel.getEncodeBitrate(rate);
    }

    public boolean isHardwareEncoding() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isPublishEnabled();
    }

    /**
     * Not gated by the initialized flag, so it reaches the sender even before create.
     */
    public void setFilterEnabled(boolean enabled) {
        channel.setPublishing(enabled);
    }

    public void setFrontCameraMirror(boolean enabled) {
        Trace.i(TAG, "set front camera preview mirror:" + enabled);
        if (!isInitialized()) {
            return;
        }
        channel.setLowLatency(enabled);
    }

    public void setTransportMirror(boolean enabled) {
        Trace.i(TAG, "set front camera transport mirror:" + enabled);
        if (!isInitialized()) {
            return;
        }
        channel.setFrameDropEnabled(enabled);
    }

    /**
     * Not gated; calls reset on the sender whatever the flag state.
     */
    public void releaseLocalResources() {
        channel.reset();
    }

    public void startReceiving(long remoteChannelId) {
        Trace.i(TAG, "start receiving: " + remoteChannelId);
        if (!isInitialized()) {
            return;
        }
        // Forwards to muteReceiver for this id; stopReceiving forwards to unmuteReceiver.
        channelManager.muteReceiver(remoteChannelId);
    }

    public void stopReceiving(long remoteChannelId) {
        Trace.i(TAG, "stop receiving: " + remoteChannelId);
        if (!isInitialized()) {
            return;
        }
        channelManager.unmuteReceiver(remoteChannelId);
    }

    public boolean isCapturing() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isCaptureActive();
    }

    public String getCodecName() {
        if (!isInitialized()) {
            // Empty string, not null, when not initialized.
            return "";
        }
        return channel.getCaptureState();
    }

    public boolean isEncoderReady() {
        if (!isInitialized()) {
            return false;
        }
        return channel.isHighCodecReady();
    }

    public boolean takeSnapshot(long remoteChannelId) {
        Trace.i(TAG, "take snapshot:" + remoteChannelId);
        if (!isInitialized()) {
            return false;
        }
        // Local id goes to the sender's isRenderActive; any other id, including 0 when it is not
        // the local id, asks the receiver for that id.
        if (remoteChannelId == localChannelId) {
            return channel.isRenderActive();
        }
        return channelManager.isReceiverPaused(remoteChannelId);
    }

    public EncodeStatInfo getEncodeStats(int mode) {
        // Not gated; passes mode straight to the sender.
        return channel.getEncodeStats(mode);
    }

    public ReceiveStats getDecodeChannel(long remoteChannelId) {
        if (!isInitialized()) {
            // null, not an empty object, when not initialized; callers must check.
            return null;
        }
        return channelManager.getReceiverInfo(remoteChannelId);
    }

    public DecodeStatInfo getDecodeStats(long remoteChannelId) {
        // Not gated; reads receiver-side stats for the id directly.
        return channelManager.getDecodeStats(remoteChannelId);
    }

    public int getHardwareEncoderSupport() {
        // Static query that does not use the engine's state or the managers.
        return EncoderSupport.getSupport();
    }

    public void receiveVideoData(long cId, int streamId, byte[] data, int size, boolean keyFrame) {
        if (!isInitialized()) {
            return;
        }
        // The profiling marker is opened with the channel and stream ids as strings before the
        // frame is handed to the receivers.
        ProfileManager.getBackend().beginWithId("receive", "receive_post", String.valueOf(cId),
                String.valueOf(streamId), 100);
        channelManager.deliverFrame(cId, streamId, data, size, keyFrame);
    }

    public boolean registerAvRecording(long remoteChannelId, long audioChannelId) {
        Trace.i(TAG, "register av recording:" + remoteChannelId);
        if (!isInitialized()) {
            return false;
        }
        // Here id 0 alone, not the local id, selects the sender, which checks the audio channel
        // id; other ids register recording on that receiver.
        if (remoteChannelId == 0) {
            return channel.checkTimestamp(audioChannelId);
        }
        return channelManager.registerRecording(remoteChannelId, audioChannelId);
    }

    public void setCropModeWithEvent(boolean enabled, int rate) {
        // The StreamChangeEvent is reported before the sender changes, and neither step is gated
        // by the flag.
        NrtcReport.addEvent(new StreamChangeEvent(enabled, rate));
        channel.enablePublish(enabled, VideoEncodeType.find(rate));
    }

    public void setFixedCropRatio(int gain) {
        Trace.i(TAG, "set fixed crop ratio :" + gain);
        if (!isInitialized()) {
            return;
        }
        // The gain value is passed to the sender's setMaxBitrate.
        channel.setMaxBitrate(gain);
    }

    public int setupCapturer(IVideoCapturer iVideoCapturer) {
        Trace.i(TAG, "setup video capturer");
        if (!isInitialized()) {
            // -501 signals a call before create or after dispose; otherwise the sender's result is
            // returned unchanged.
            return -501;
        }
        return channel.startCapture(iVideoCapturer);
    }
}
