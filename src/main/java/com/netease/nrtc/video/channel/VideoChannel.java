/*
 * Abstract face of a per-peer video channel covering rendering, mirror and rotation, enable and
 * priority controls, start and stop, statistics, recording registration, bitrate and raw frame
 * input. The factory always returns a VideoReceiver.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.frame.FrameRecycler;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoChannel {

    /**
     * Every argument, including the native handle and peer id, is passed unchanged to the
     * VideoReceiver constructor.
     */
    public static VideoChannel create(Context context, EglBase.Context shared, FrameRecycler recycler, VideoListener listener, long handle, int peerId) {
        return new VideoReceiver(context, shared, recycler, listener, handle, peerId);
    }

    abstract public void setMirror(boolean mirror);
    abstract public void setRotation(int degrees);

    abstract public boolean setRender(IVideoRender render, boolean main, int peerId);

    abstract public void setEnabled(boolean enable);

    abstract public boolean isReceiving();

    abstract public void setPriority(int priority);

    abstract public void setQuality(int quality);

    abstract public void setSendEnabled(boolean enabled);

    abstract public boolean isRunning();

    abstract public void start();

    abstract public void stop();

    abstract public ReceiveStats getVideoConfig();

    abstract public DecodeStatInfo getDecodeStats();

    abstract public boolean registerRecording(long recordEngine);

    abstract public boolean isHardwareCodec();

    abstract public void setBitrate(int bitrate);

    abstract public void inputFrame(int videoType, byte[] frame, int size, boolean isIFrame);
}
