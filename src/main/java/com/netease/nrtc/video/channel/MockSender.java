/*
 * Stands in for an encoder channel of one type; the registry hands it out when no real encoder
 * exists for that type. Control calls such as start, release, setPaused and setResolution only
 * trace a fixed event name. setTargetBitrate and flush do nothing, encodeFrame returns 0 without
 * touching the frame, and getEncodeStats returns null. getEncoderFormat is the only method that
 * returns a real value.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.SimulcastLevelUtil;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.processing.FrameInfo;
import com.netease.yunxin.base.trace.Trace;

public class MockSender extends VideoEncoder {
    private final SenderManager.VideoEncodeType type;

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public EncodeStatInfo getEncodeStats() {
        return null;
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public boolean isEncoding() {
        // Always reports not encoding, so isHighCodecReady sees false while the High type has only
        // this placeholder.
        logVideoEvent("isCurrentHardwareCodec");
        return false;
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void release() {
        logVideoEvent("refreshVideoCodec");
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void setPaused(boolean isRestart) {
        logVideoEvent("resetVideoProfile");
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void setResolution(int dropFlag, int isLongTimeDrop) {
        logVideoEvent("onVideoDropFrame");
    }

    public MockSender(SenderManager.VideoEncodeType videoType) {
        this.type = videoType;
    }

    /**
     * Traces at error level in dev builds and at warning level otherwise, tagged with the type's
     * numeric code.
     */
    private void logVideoEvent(String event) {
        if (EnvironmentUtil.isDevBuild()) {
            Trace.e("MockSender", this.type.videoType(), event);
        } else {
            Trace.w("MockSender", this.type.videoType(), event);
        }
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public int encodeFrame(CaptureManager capturer, SenderRenderer sender, FrameInfo frameInfo, VideoFrame frame, int index) {
        return 0;
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void start() {
        logVideoEvent("forceKeyFrame");
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void setTargetBitrate(int bitRate, int fps, float scale) {
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public void flush() {
    }

    @Override // com.netease.nrtc.video.channel.VideoEncoder
    public Resolution getEncoderFormat(CaptureManager capturer) {
        // Code 0 (High) reports the capture format without logging. Code 2 (Base) reports the base
        // simulcast level derived from that format. Any other code, such as 404, gets an all-zero
        // resolution.
        if (this.type.videoType() == 0) {
            return capturer.getCurrentFormat();
        }
        logVideoEvent("realCapability");
        return this.type.videoType() == 2 ? SimulcastLevelUtil.toBaseFormat(capturer.getCurrentFormat()) : new Resolution(0, 0, 0);
    }
}
