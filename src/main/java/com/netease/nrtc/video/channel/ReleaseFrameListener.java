/*
 * Forwards frames, in release builds, from NoopFrameListener to SenderRenderer.dispatchFrame;
 * frames with no rotation arrive whatever their tag, and rotated frames are dropped.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.processing.FrameInfo;

class ReleaseFrameListener extends SenderRenderer.NoopFrameListener {

    final SenderRenderer outer;

    ReleaseFrameListener(SenderRenderer outer) {
        this.outer = outer;
    }

    @Override
    public void onFrame(String tag, FrameInfo fmt, VideoFrame frame) {
        outer.dispatchFrame(tag, fmt, frame);
    }
}
