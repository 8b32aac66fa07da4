package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.CaptureManager;
import com.netease.nrtc.video.channel.SenderRenderer;

/**
 * First step: shows the frame as captured to the preview's debug tags ("FromCapture"), so a dev
 * build can pick it before anything changes it.
 */
public class FrameFilterProcessor implements FrameProcessorChain.FrameProcessor {
    private final SenderRenderer renderer;

    public FrameFilterProcessor(SenderRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameInfo info, VideoFrame frame, CaptureManager capturer) {
        // Passes the frame's own rotation, not the preview's, so the tag shows the buffer exactly
        // as the capturer delivered it.
        renderer.onFrameRotated("FromCapture", info, frame.getBuffer(), frame.getRotation());
        // Returned unchanged: this step never drops or replaces the frame.
        return frame;
    }
}
