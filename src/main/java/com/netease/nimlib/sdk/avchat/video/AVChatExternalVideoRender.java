/*
 * Render base whose final onFrame wraps each library VideoFrame in an AVChatVideoFrame before
 * handing it to the subclass's onFrame overload.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoFrame;

public abstract class AVChatExternalVideoRender extends ExternalVideoRender {
    @Override
    public void release() {
        super.release();
    }

    @Override
    public abstract boolean initialize();

    @Override
    public final void onFrame(VideoFrame videoFrame) {
       onFrame(new AVChatVideoFrame(videoFrame));
    }

    public abstract void onFrame(AVChatVideoFrame videoFrame);
}
