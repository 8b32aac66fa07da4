package com.netease.nrtc.sdk.video;

import android.content.Context;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class IVideoCapturer {

    public interface VideoCapturerObserver {

        /**
         * 表示视频采集启动是否成功
         *
         * @param success 是否启动成功
         */
        void onCapturerStarted(boolean success);

        /**
         * 视频采集停止回调
         */
        void onCapturerStopped();

        /**
         * 请求视频帧。
         * <h3>注意</h3>
         * 过度处理会阻塞采集帧帧率。
         *
         * @param frame       视频帧
         * @param streamType  指定哪一路
         * @param rotatedByHw 视频帧是否已经由硬件做过旋转
         * @return 处理结果
         */
        int onFrameCaptured(VideoFrame frame, int streamType, boolean rotatedByHw);

    }

    // 枚举类型
    public enum Type {
        CAMERA1, CAMERA2, EXTERNAL, FILE, SCREEN_CAST;
    }

    /**
     * 获取采集器名称
     *
     * @return 采集器类型名称
     */
    public String getName() {
        // The name comes from the Type constant, so it is always one of CAMERA1, CAMERA2,
        // EXTERNAL, FILE or SCREEN_CAST.
        return getType().name();
    }

    public abstract Type getType();

    /**
     * 初始化采集器
     *
     * @param applicationContext 设置成外部对应的上下文环境
     * @param helper             纹理
     * @param capturerObserver   监听视频采集的启动、停止及采集帧
     */
    public abstract void initialize(Context applicationContext, SurfaceTextureHelper helper, VideoCapturerObserver capturerObserver);

    /**
     * 启动视频采集
     *
     * @param width     采集输出的宽度
     * @param height    采集输出的高度
     * @param framerate 采集输出的帧率
     */
    public abstract void startCapture(int width, int height, int framerate);

    /**
     * 停止采集
     *
     * @throws InterruptedException .
     */
    public abstract void stopCapture() throws InterruptedException;

    /**
     * @param width     采集输出的宽度
     * @param height    采集输出的高度
     * @param framerate 采集输出的帧率
     */
    public abstract void changeCaptureFormat(int width, int height, int framerate);

    /**
     * 释放采集视频的一些相关资源。
     */
    public abstract void dispose();

}
