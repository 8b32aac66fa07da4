package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.CaptureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each captured frame through the processors in the order they were added, then hands it
 * to {@link #onProcessedFrame}. A processor that returns null drops the frame.
 */
public abstract class FrameProcessorChain {
    /**
     * One step of the chain; returns the frame for the next step.
     */
    public interface FrameProcessor {
        VideoFrame process(FrameInfo info, VideoFrame frame, CaptureManager capturer);
    }

    private final List<FrameProcessor> processors = new ArrayList<>();

    public void addProcessor(FrameProcessor processor) {
        synchronized (processors) {
            processors.add(processor);
        }
    }

    public void process(FrameInfo info, VideoFrame frame, CaptureManager capturer) {
        // Processors run under the list lock, so addProcessor and release wait until the current
        // frame has gone through the whole chain.
        synchronized (processors) {
            for (FrameProcessor processor : processors) {
                frame = processor.process(info, frame, capturer);
                if (frame == null) {
                    // The chain does not release a dropped frame here, and onProcessedFrame never
                    // sees it.
                    return;
                }
            }
        }
        // Called outside the lock, so a slow consumer does not hold up addProcessor or release.
        onProcessedFrame(info, frame);
    }

    public void release() {
        synchronized (processors) {
            processors.clear();
        }
    }

    public abstract void onProcessedFrame(FrameInfo info, VideoFrame frame);
}
