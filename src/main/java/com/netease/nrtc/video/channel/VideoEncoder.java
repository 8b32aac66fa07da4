/*
 * Abstract encoder contract: lifecycle through start, flush, release and pause, output size,
 * per-frame encoding against a CaptureManager and its renderers, bitrate control and stats.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.video.processing.FrameInfo;
import com.netease.nrtc.video.engine.Resolution;

public abstract class VideoEncoder {

    /**
     * Delegates to VideoSender.create with every argument unchanged.
     */
    public static VideoEncoder create(Context context, SenderManager.VideoEncodeType type, SenderShared shared, NativeFrameBridge enablePersistentFrame, int max_frame_rate) {
        return VideoSender.create(context, type, shared, enablePersistentFrame, max_frame_rate);
    }

    public abstract void start();

    public abstract void release();

    public abstract void flush();

    public abstract void setResolution(int width, int height);

    public abstract int encodeFrame(CaptureManager cap, SenderRenderer receivers, FrameInfo p, VideoFrame frame, int max);

    public abstract boolean isEncoding();

    public abstract Resolution getEncoderFormat(CaptureManager cap);

    public abstract void setTargetBitrate(int bitrate_kbps, int fault_tolerance_level, float fraction_lost);

    public abstract EncodeStatInfo getEncodeStats();
    public abstract void setPaused(boolean paused);
}
