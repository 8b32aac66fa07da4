/*
 * Forwards frames, in dev builds, from the tag-filtering BaseFrameListener to
 * SenderRenderer.dispatchFrame, so only frames whose tag matches the selected tag get rendered.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.processing.FrameInfo;

class DevFrameListener extends SenderRenderer.BaseFrameListener {

    final SenderRenderer outer;

    DevFrameListener(SenderRenderer outer) {
        this.outer = outer;
    }

    @Override
    public void onFrame(String tag, FrameInfo fmt, VideoFrame frame) {
        outer.dispatchFrame(tag, fmt, frame);
    }
}
