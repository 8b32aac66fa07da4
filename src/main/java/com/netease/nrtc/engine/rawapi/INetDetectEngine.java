package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.NetDetector;

import java.util.Set;

/**
 * Android平台的RTC检测接口
 */
public class INetDetectEngine {

    /**
     * Type codes passed to startNetDetect(String url...) as its type argument.
     */
    public static final int UDP_DETECT_TYPE = 0;
    public static final int PING_DETECT_TYPE = 1;

    /**
     * 设置指定的URL作为检测的服务器地址
     * @param url 形如http://127.0.0.1:8080的访问路径
     */
    public static void setCustomNetDetectServer(String url) {
        // Applies to the shared NetDetector singleton, so it affects every later detection in the
        // process.
        NetDetector.getInstance().setDetectUrl(url);
    }

    /**
     * 发起检测
     * @param context        当前上下文
     * @param url            房间名、或者服务器地址
     * @param appKey         申请的appkey
     * @param type           检测类型，见 {@link #UDP_DETECT_TYPE} / {@link #PING_DETECT_TYPE}
     * @param timeout        超时时间
     * @param completeHandler 检测结果回调函数
     * @return 本次检测任务的ID
     */
    public static String startNetDetect(Context context, String url, String appKey,
                                        int type, int timeout,
                                        IRtcNetDetectHandler completeHandler) {
        // Init runs on every call, before the detection starts, so the context and appKey of the
        // latest call are always in effect.
        NetDetector.getInstance().init2(context, "nrtc_detect", appKey);
        // Returns the task ID; pass it to stopNetDetect to cancel this detection.
        return NetDetector.getInstance().detectAsync(url, type, timeout, completeHandler);
    }

    /**
     * 发起检测，检测地址由服务器决定
     * @param context 当前上下文
     * @param appKey  申请的appKey
     * @param completeHandler 检测结果回调函数
     * @param type  指定检测类型
     * @param pingInteval 检测ping的间隔
     * @param udpDetectNumThreshold 推荐的最大检测节点数量
     * @param timeout 超时时间
     */
    public static void startNetDetect(Context context, String appKey,
                                      IRtcNetDetectHandler completeHandler, Set type,
                                      int pingInteval, int udpDetectNumThreshold, int timeout) {
        // Same init as the other overloads; this overload returns no task ID, so its run cannot be
        // cancelled through stopNetDetect.
        NetDetector.getInstance().init2(context, "nrtc_detect", appKey);
        NetDetector.getInstance()
                .detectByType(type, pingInteval, udpDetectNumThreshold, timeout, completeHandler);
    }

    /**
     * 发起检测，检测的地址由开发者指定
     * @param context 当前上下文
     * @param appKey  申请的appKey
     * @param completeHandler 检测结果回调函数
     * @param udpAddress 指定的UDP检测的节点
     * @param pingAddress 指定的PING检测的节点
     * @param httpAddress 指定的HTTP/HTTPS检测的节点
     * @param allNum     需要获取的最大联通节点个数
     * @param timeout    超时时间
     */
    public static void startNetDetect(Context context, String appKey,
                                      IRtcNetDetectHandler completeHandler, Set udpAddress,
                                      Set pingAddress, Set httpAddress, int allNum,
                                      int timeout) {
        NetDetector.getInstance().init2(context, "nrtc_detect", appKey);
        // Each address set goes to its own detection kind; allNum caps how many reachable nodes
        // are collected.
        NetDetector.getInstance().detectWithAddresses(udpAddress, pingAddress, httpAddress, allNum, timeout,
                completeHandler);
    }

    /**
     * 取消指定的检测任务
     * @param detectId 任务ID
     */
    public static void stopNetDetect(String detectId) {
        // Cancels only the task with this ID, as returned by startNetDetect.
        NetDetector.getInstance().cancelDetect(detectId);
    }
}
