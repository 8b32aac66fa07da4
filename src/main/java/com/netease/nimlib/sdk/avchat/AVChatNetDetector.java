package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.NetDetectHelper;

/**
 * 网络探测。<br/>
 */
public class AVChatNetDetector {
    /**
     * 设置自定义探测配置
     *
     * @param jsonServer 探测服务器配置，JSON 格式
     */
    public static void setCustomNetDetectServer(String jsonServer) {
        // The JSON string goes to NetDetectHelper as it is. This class does not parse or check it.
        NetDetectHelper.setCustomServer(jsonServer);
    }

    /**
     * 启动网络探测
     *
     * @param timeoutMs 指定探测超时时间（毫秒）
     * @param callback  网络探测回调
     * @return 探测ID。停止探测通过{@link #stopNetDetect(String)}
     */
    public static String startNetDetect(int timeoutMs, AVChatNetDetectCallback callback) {

        // The returned ID is the handle that stopNetDetect needs.
        return NetDetectHelper.startDetect(timeoutMs, callback);
    }

    /**
     * 以缺省超时时间启动网络探测
     *
     * @param callback 网络探测回调
     * @return 探测ID。停止探测通过{@link #stopNetDetect(String)}
     */
    public static String startNetDetect(AVChatNetDetectCallback callback) {

        // Passes -1 as the timeout, which this class uses to ask for the default timeout.
        return NetDetectHelper.startDetect(-1, callback);
    }

    /**
     * 停止网络探测。
     *
     * @param detectId 探测ID
     */
    public static void stopNetDetect(String detectId) {
        // Stops the detection that has the ID startNetDetect returned.
        NetDetectHelper.stopDetect(detectId);
    }

}
