package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Map;
import java.util.Set;

/**
 * 音视频呼叫状态监听
 */
public interface AVChatStateObserverLite {

    /**
     * 已与服务器断开链接回调
     *
     * @param event 断开链接的原因码
     */
    void onDisconnectServer(int event);

    /**
     *  监听网络状态变化
     *  发生变化时回调
     * @param type int 当前网络类型
     */
    void onConnectionTypeChanged(int type);

    /**
     * SDK 向上层反馈设备事件
     *
     * @param event 设备事件
     * @param device 设备信息
     */
    void onDeviceEvent(int event, String device);

    /**
     * 加入频道回调
     *
     * @param code  - 状态码
     * @param accid - 加入房间用户的account id
     * @param cid   - 当前进入的房间的channel id
     * @param uid  - 加入房间用户的uid
     */
    void onJoinedChannel(int code, String accid, String cid, int uid);

    /**
     * 视频呼叫过程中，有用户加入回调
     *
     * @param user 用户account
     */
    void onUserJoined(String user);

    /**
     * 视频呼叫过程中，有用户离开回调<br>
     *
     * @param user   用户account
     * @param reason 用户离开原因
     */
    void onUserLeave(String user, int reason);

    /*
     * 离开房间回调
     */
    void onLeaveChannel();

    /**
     * 网络通话建立成功的回调
     */
    void onCallEstablished();

    /**
     * 报告通话画面分辨率变化回调
     *
     * @param account 用户account id
     * @param width   视频分辨率
     * @param high    视频分辨率
     * @param rotate  角度旋转
     */
    void onVideoFrameResolutionChanged(String account, int width, int high, int rotate);

    /**
     * 网络质量回调
     *
     * @param account      用户account
     * @param quality      网络质量
     * @param networkStats 网络统计信息
     */
    void onNetworkQuality(String account, int quality, AVChatNetworkStats networkStats);

    /**
     * 直播事件回调
     *
     * @param tansinfo 事件
     */
    void onLiveEvent(int tansinfo);

    /**
     * 协议不兼容回调
     *
     * @param status 状态
     */
    void onProtocolIncompatible(int status);

    /**
     * 报告通话质量统计信息。
     * @param sessionStats 统计信息
     */
    void onSessionStats(final AVChatSessionStats sessionStats);

    /**
     * 视频帧率回调
     *
     * @param uid     用户account
     * @param fps 某一路视频流的帧率
     */
    void onVideoFpsReported(String uid, int fps);

    /**
     * 说话人音量回调
     *
     * @param speakers 所有说话人的音量大小
     * @param totalVolume 累加的音量大小
     */
    void onReportSpeaker(Map speakers, int totalVolume);

    /**
     * 视频数据过滤回调
     *
     * @param videoFrame 原始图像数据的封装类
     * @param isReceivedFrame   是否是接收到的视频数据
     */
    boolean onVideoFrameFilter(AVChatVideoFrame videoFrame, boolean isReceivedFrame);

    /**
     * 视频数据过滤回调
     *
     * @param input   原始视频帧
     * @param outputs 处理后的视频帧
     * @param filterParameter 过滤参数
     */
    boolean onVideoFrameFilter(VideoFrame input, VideoFrame[] outputs, VideoFilterParameter filterParameter);

    /**
     * 第一帧视频显示回调
     */
    void onFirstVideoFrameRendered(String user);

    /**
     * 第一帧视频可用回调。
     */
    void onFirstVideoFrameAvailable(String user);

    /**
     * 音频数据过滤回调
     *
     * @param audioFrame 原始音频数据的封装类
     */
    boolean onAudioFrameFilter(AVChatAudioFrame audioFrame);

    /**
     * 音频设备发生变化时触发回调
     *
     * @param device           当前音频设备
     * @param availableDevices 可用的音频设备集合
     * @param deviceStatus     当前音频设备状态
     *
     */
    void onAudioDeviceChanged(int device, Set availableDevices, boolean deviceStatus);

}
