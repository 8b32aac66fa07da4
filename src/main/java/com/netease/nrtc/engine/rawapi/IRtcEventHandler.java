package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * RTC 异步事件回调
 */
public interface IRtcEventHandler {

    /**
     * 加入频道结果回调
     * @param res 登录结果返回码
     * @param uid 用户ID
     */
    void onJoinedChannel(int res, String channelFullName, String anonymous, int uid);

    /**
     * 本地离开频道成功
     * @param sessionStats 通话统计
     */
    void onLeaveChannel(SessionStats sessionStats);

    /**
     * 与服务器连接断开
     * @param reason 断开原因
     */
    void onDisconnectServer(int reason);

    /**
     * 直播事件回调
     * @param event 事件码 {@link RtcCode.LiveEventCode}
     */
    void onLiveEvent(int event);

    /**
     * 用户重新进行认证回调
     * @param res 错误码<br/>
     *       {@link RtcCode OK}表示登录成功,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_TIMEOUT}表示登录超时,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_MODE_INCORRECT}表示运行模式错误,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_LIVE_MODE_INCORRECT}表示直播模式错误,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_LIVE_USER_LIMIT}表示加入直播人数超过限制,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_LIVE_HOST_LIMIT}表示设置host超过限制,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_LIVE_HOST_INVALID}表示设置无效的host,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_LIVE_LAYOUT_ERROR}表示设置的 layout 超出范围,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_SAMPLE_RATE_ILLEGALITY}表示采样率错误,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_AUTH_FAILED}表示认证失败,
     *       {@link RtcCode.ConnectCode CONNECT_ERROR_INVALID_CHANNEL}表示channel不存在
     * @param info 登录信息
     */
    void onReloginCallback(int res, RtcConfig info);

    /**
     * RTC服务协议不兼容时的回调
     * @param upgrade 服务端支持的协议版本
     */
    void onProtocolIncompatible(int upgrade);

    /**
     * 对端上传某一个流后，自己订阅的callback
     * @param uid 用户ID
     * @param type 订阅的子流，
     * @see RtsVideoStreamType
     */
    void onRemotePublishVideo(long uid, int[] type);

    /**
     * 对端取消上传了某一个流，需要自己去做反订阅
     * @param uid 用户ID
     */
    void onRemoteUnpublishVideo(long uid);

    /**
     * 第一帧视频可用的回调
     * @param uid 第一个获取到视频的用户ID
     */
    void onFirstVideoFrameAvailable(long uid);

    /**
     * 第一帧视频渲染出来的回调
     * @param uid 第一个渲染视频的用户
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 视频fps上报回调
     * @param uid 对应的用户
     * @param fps 当前视频fps
     */
    void onVideoFpsReported(long uid, int fps);

    /**
     * 某用户启用/禁用视频回调
     * @param uid 用户id
     * @param val 是否启用
     */
    void onUserEnableVideo(long uid, boolean val);

    /**
     * 其他用户静音回调
     * @param uid 用户ID
     * @param mute true 禁言，false 取消禁言
     */
    void onUserMuteAudio(long uid, boolean mute);

    /**
     * 其他用户禁用视频回调
     * @param uid 用户ID
     * @param muteVideo 是否禁止视频
     */
    void onUserMuteVideo(long uid, boolean muteVideo);

    /**
     * 其他用户加入回调
     * @param uid 用户ID
     */
    void onUserJoined(long uid);

    /**
     * 用户离开回调
     * @param uid               用户ID
     * @param RtcStats the user's MediaStats
     * @param isError    离开原因
     */
    void onUserLeave(long uid, RtcStats RtcStats, int isError);

    /**
     * 连接类型变化回调
     * @param type {@link RtcConnectionType}
     */
    void onConnectionTypeChanged(int type);

    /**
     * 会话统计的回调
     * @param sessionStats 会话统计
     */
    public void onSessionStats(SessionStats sessionStats);

    /**
     * 网络质量回调
     * @param uid 用户ID
     * @param netStats 网络统计
     * @see NetStats
     */
    void onNetworkQuality(long uid, int timeStamp, NetStats netStats);

    // ---------------------------------------------------------------------------------------------
    // Camera event, Audio devices event

    /**
     * 设备事件回调
     * @param deviceType {@link RtcDeviceEvent } Event的事件，
     * @param deviceName Event 事件的设备名字
     */
    void onDeviceEvent(int deviceType, String deviceName);

    /**
     * 说话者音量回调
     * @param userId        用户ID
     * @param volume      音量大小<br/>
     */
    void onReportSpeaker(int vad, long[] userId, int[] volume, int listenedPeopleNum);

    /**
     * 音频设备变化回调
     * @param deviceType 当前音频设备类型
     * @param availableDevices 可用的设备
     * @param isEnabled 是否激活
     */
    void onAudioDeviceChanged(int deviceType, Set availableDevices, boolean isEnabled);

    /**
     * 空间不足的回调接口
     * @param remainingSpaceSize 剩余的空间
     */
    void onLowStorageSpaceWarning(long remainingSpaceSize);

// ---------------------------------------------------------------------------------------------
    // Video options

    /**
     * 返回本地视频帧回调用于修改和处理
     * @param videoFrame Live video yuv frame
     * @return 返回true代表视频帧有修改，false代表无修改
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, boolean communication);

    /**
     * 返回本地视频帧回调用于修改和处理
     * @param videoFrame videoFrame Live video yuv frame
     * @param deepCopyVideoFrame deepCopyVideoFrame backup Live video yuv  frame
     * @param filterParameter 过滤参数
     * @return 返回true代表视频帧有修改，false代表无修改
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame videoFrame,
                               com.netease.nrtc.sdk.video.VideoFrame[] deepCopyVideoFrame,
                               VideoFilterParameter filterParameter);

    /**
     * 返回本地音频数据帧用于修改和处理
     * @param audioRawData Live audio frame {@link AudioFrame}
     * @return true代表音频数据有修改，false代表无修改
     */
    boolean onAudioFrameFilter(AudioFrame audioRawData);

    /**
     * 分辨率变化回调
     * @param uid   用户ID
     * @param width 视频宽度
     * @param height 视频高度
     * @param rotate 视频旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate);

    /**
     * 视频采集开启时候的回调
     * @param success true表示打开成功
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * 视频采集关闭时候的回调
     */
    void onVideoCapturerStopped();

    /**
     * 发布本地视频流结果回调
     * @param success 结果
     */
    void onPublishVideoResult(int success);

    /**
     * 取消发布本地视频流结果回调
     * @param success 结果
     */
    void onUnpublishVideoResult(int success);

    /**
     * 订阅视频流结果回调
     * @param uid 用户ID
     * @param type 订阅类型 ，see {@link com.netease.nrtc.sdk.rts.constant.RtsVideoStreamType }
     * @param code 结果码
     */
    void onSubscribeVideoResult(long uid, int type, int code);

    /**
     * 取消订阅视频流结果回调
     * @param uid 用户ID
     * @param type 订阅类型 ，see {@link com.netease.nrtc.sdk.rts.constant.RtsVideoStreamType }
     * @param code 结果码
     */
    void onUnsubscribeVideoResult(long uid, int type, int code);

// ---------------------------------------------------------------------------------------------
    // Audio options

    /**
     * 订阅语音流结果回调
     */
    void onSubscribeAudioResult(int code);

    /**
     * 取消订阅语音流结果回调
     */
    void onUnsubscribeAudioResult(int code);

    /***
     * 截图结果回调
     */
    void onTakeSnapshotResult(long uid, boolean success, String path);

    /**
     * 混音进度回调
     * @param total 总时间
     * @param current 当前时间
     */
    void onAudioMixingProgressUpdated(long total, long current);

    /**
     * 混音事件回调
     * @param state 混音事件
     */
    void onAudioMixingEvent(int state);

    /***
     * 音效播放事件回调
     * @param soundId 音效 ID
     * @param opt 事件
     */
    void onAudioEffectPlayEvent(int soundId, int opt);

    /***
     * 预加载音频文件结果回调
     */
    void onAudioEffectPreload(int soundId, int success);

    /**
     * 开始录音后，会触发
     * @param aviFile 录音文件地址
     */
    void onAudioRecordingStart(String aviFile);

    /**
     * 停止录音后，会触发
     * @param aviFile 录音文件地址
     */
    void onAudioRecordingCompletion(String aviFile);

    // ---------------------------------------------------------------------------------------------
    // AV record

    /***
     * 录制开始后，会触发
     * @param account 用户ID
     * @param aviFile 录制文件地址
     */
    void onAVRecordingStart(long account, String aviFile);

    /**
     * 录制停止后，会触发
     * @param account 用户ID
     * @param aviFile 录制文件地址
     */
    void onAVRecordingCompletion(long account, String aviFile);

    /**
     * 通话建立
     */
    void onCallEstablished();

    /**
     * The media server reset its statistics of this client.
     */
    void onServerResetStats();

    /**
     * The media server's answer to a join.
     */
    void onJoinResult(int joinResult, int joinLocalId);

    /**
     * The audio device module was initialized, or failed to be.
     */
    void onDeviceModuleInitializeResult(boolean initialized);
}
