package com.netease.nrtc.sdk.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.video.capture.camera1.CameraPolicyCapturer;
import com.netease.nrtc.video.capture.camera1.CameraXCapturer;

import java.io.IOException;

/**
 * 视频采集工厂类
 */
public class VideoCapturerFactory {

    /**
     * 创建基于camera1的摄像头采集器
     *
     * @param frontFacing 是否是前置摄像头
     * @param continuous  采集方式选项
     * @return 常规采集器
     */
    public static CameraVideoCapturer createCamera1Capturer(boolean frontFacing, boolean continuous) {
        // The front or back camera choice is reported before the capturer is built, so the report
        // is sent even if construction later fails.
        MonitorEvents.record(frontFacing ? MonitorEvents.CAPTURER_FRONT_CAMERA : MonitorEvents.CAPTURER_BACK_CAMERA);
        return new CameraXCapturer(frontFacing, IVideoCapturer.Type.CAMERA1, continuous);
    }

    /**
     * 创建基于camera2的摄像头采集器
     *
     * @param frontFacing 是否是前置摄像头
     * @param continuous  采集方式选项
     * @return camera2采集器
     */
    public static CameraVideoCapturer createCamera2Capturer(boolean frontFacing, boolean continuous) {
        // Only the Type differs from the camera1 factory, so the same CameraXCapturer class
        // serves both camera APIs.
        MonitorEvents.record(frontFacing ? MonitorEvents.CAPTURER_FRONT_CAMERA : MonitorEvents.CAPTURER_BACK_CAMERA);
        return new CameraXCapturer(frontFacing, IVideoCapturer.Type.CAMERA2, continuous);
    }

    /**
     * @param frontFacing 是否是前置摄像头
     * @return 常规采集器
     */
    @Deprecated
    public static CameraVideoCapturer createCameraCapturer(boolean frontFacing) {
        MonitorEvents.record(frontFacing ? MonitorEvents.CAPTURER_FRONT_CAMERA : MonitorEvents.CAPTURER_BACK_CAMERA);
        // This uses the constructor without a Type argument and always passes false for
        // continuous.
        return new CameraXCapturer(frontFacing, false);
    }

    /**
     * 创建策略选择下采集器。
     *
     * @param frontFacing 是否是前置摄像头
     * @return camera采集器
     */
    public static CameraVideoCapturer createCameraPolicyCapturer(boolean frontFacing) {
        MonitorEvents.record(frontFacing ? MonitorEvents.CAPTURER_FRONT_CAMERA : MonitorEvents.CAPTURER_BACK_CAMERA);
        // The policy capturer takes no Type or continuous option.
        return new CameraPolicyCapturer(frontFacing);
    }

    /**
     * 创建文件采集器
     *
     * @param inputFile 采集的文件路径，请确保app存储/读取权限
     * @return 视频文件采集器
     */
    public static FileVideoCapturer createFileVideoCapturer(String inputFile) throws IOException {
        // Unlike the camera factories, file and screen capturers send no monitor event.
        return new FileVideoCapturer(inputFile);
    }

    /**
     * 创建屏幕采集器
     *
     * @param requestIntent 采集屏幕请求
     * @param stopCallback  屏幕采集停止回调。
     * @return 屏幕采集器
     */
    public static ScreenVideoCapturer createScreenVideoCapturer(Intent requestIntent, MediaProjection.Callback stopCallback) {
        return new ScreenVideoCapturer(requestIntent, stopCallback);
    }

}
