/*
 * Plain holder of two rotation values and two mirror flags, with no logic of its own.
 */
package com.netease.nrtc.sdk.common;

public class VideoFilterParameter {
    public int frameRotation;     // 当前视频帧的旋转角度
    public int displayRotation;   // 当前窗口的旋转角度
    public boolean isExternalMirror; // 用户指定是否镜像
    public boolean isInternalMirrored; // 当前帧是否已镜像
}
