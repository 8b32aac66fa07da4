/*
 * Extends IVideoRender with what a GL-drawn view needs before and while it shows frames: setup
 * against a shared EGL context, plus layout controls for mirroring and for scaling as named by
 * RenderCommon.ScalingType.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.video.gl.EglBase;

/**
 * A render the SDK draws with GL into a view.
 */
public interface GenericVideoRender extends IVideoRender {
    void init(EglBase.Context sharedContext, RendererEvents rendererEvents);

    void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents);

    void refreshLayout();

    void setMirror(boolean mirror);

    void setScalingType(RenderCommon.ScalingType scalingType);

    void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation,
                        RenderCommon.ScalingType scalingTypeMismatchOrientation);

    void setEnableHardwareScaler(boolean enabled);
}
