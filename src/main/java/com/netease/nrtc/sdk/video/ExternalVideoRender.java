/*
 * A base for app-supplied renderers, where subclasses implement initialize and onFrame while
 * release goes on to the parent class.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.render.IExternalVideoRender;

public abstract class ExternalVideoRender extends IExternalVideoRender {

    @Override
    public abstract boolean initialize();

    /**
     * 渲染视频帧，不要阻塞该回调
     *
     * @param frame nrtc video frame.
     */
    @Override
    public abstract void onFrame(VideoFrame frame);

    /**
     * 释放该render的资源
     */
    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        // Returns false here, so a subclass has to override this to support snapshots.
        return false;
    }
}
