package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.CaptureManager;
import com.netease.nrtc.video.channel.SenderRenderer;

/**
 * Last step: shows the frame as it leaves for preview and encoders, at the preview's rotation,
 * to the preview's debug tags ("ToOutput").
 */
public class FrameOutputProcessor implements FrameProcessorChain.FrameProcessor {
    private final SenderRenderer renderer;

    public FrameOutputProcessor(SenderRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameInfo info, VideoFrame frame, CaptureManager capturer) {
        // Passes the rotation from info, not the frame's own, so the tag shows the frame as the
        // preview will rotate it; the frame itself goes on unchanged.
        renderer.onFrameRotated("ToOutput", info, frame.getBuffer(), info.getRotation());
        return frame;
    }
}
