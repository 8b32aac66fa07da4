package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * 音视频精简接口
 */
public abstract class AVChatManagerLite {

    /**
     * Hands back the shared implementation instance. AVChatManager.getInstance returns this same
     * object, so state set through either type is seen by both.
     */
    public static AVChatManagerLite getInstance() {
        return AVChatManagerImpl.InstanceHolder.instance;
    }

    /**
     * 发起一个网络通话的呼叫请求。
     *
     * @param account  被叫account
     * @param callType 呼叫类型
     * @param option   呼叫参数
     * @param callback 网络通话回调
     */
    public abstract void call2(String account, AVChatType callType, AVChatNotifyOption option, AVChatCallback<Void> callback);

    /**
     * 接听视频通话邀请
     *
     * @param chatId   音视频通话标识
     * @param callback 网络通话回调
     */
    public abstract void accept2(long chatId, AVChatCallback<Void> callback);

    /**
     * 挂断
     *
     * @param chatId   音视频通话标识
     * @param callback 网络通话回调
     */
    public abstract void hangUp2(long chatId, AVChatCallback<Void> callback);

    /**
     * 发送音视频控制指令
     *
     * @param chatId   音视频通话标识
     * @param command  控制指令
     * @param callback 网络通话回调
     */
    public abstract void sendControlCommand(long chatId, byte command, AVChatCallback callback);

    /**
     * 监听音视频呼叫事件
     *
     * @param observer 视频呼叫观察者
     * @param register true为注册，false为注销
     */
    public abstract void observeAVChatState(AVChatStateObserverLite observer, boolean register);

    /**
     * 音视频控制信令接收观察者回调。用于接收音视频控制信令通知
     *
     * @param register true为注册，false为注销
     */
    public abstract void observeControlNotification(Observer observer, boolean register);

    /**
     * 注册被叫方响应的监听
     *
     * @param register true为注册，false为注销
     */
    public abstract void observeCalleeAckNotification(Observer observer, boolean register);

    /**
     * 注册其他端响应的监听
     *
     * @param register true为注册，false为注销
     */
    public abstract void observeOnlineAckNotification(Observer observer, boolean register);

    /**
     * 注册挂断通知的事件监听。用于接收对方挂断通知
     *
     * @param register true为注册，false为注销
     */
    public abstract void observeHangUpNotification(Observer observer, boolean register);

    /**
     * 音视频全局来电监听
     *
     * @param register true为注册，false为注销
     */
    public abstract void observeIncomingCall(Observer observer, boolean register);

    /**
     * 动态设置可选参数
     *
     * @param key 可选设置参数关键字
     * @param value 可选设置参数值
     */
    public abstract void setParameter(AVChatParameters.Key key, Object value);

    /**
     * 动态获取可选设置
     *
     * @param key 可选设置参数关键字
     * @return 可选设置参数
     */
    public abstract Object getParameter(AVChatParameters.Key key);

    /**
     * 设置是否开启扬声器。
     *
     * @param enable true为开启扬声器
     */
    public abstract void setSpeaker(boolean enable);

    /**
     * 扬声器是否开启。
     *
     * @return 是否开启
     */
    public abstract boolean speakerEnabled();

    /**
     * 设置本端是否静音。
     *
     * @param mute true为静音，false为激活
     */
    public abstract void setMicrophoneMute(boolean mute);

    /**
     * 是否处于静音状态。
     *
     * @return isMute true为静音，false为非静音
     */
    public abstract boolean isMicrophoneMute();

    /**
     * SDK初始化，申请sdk资源
     *
     * @return 初始化是否成功
     */
    public abstract boolean enableRtc();

    /**
     * Deprecated overload that takes only a jitter buffer time. The engineConfig overload is the
     * one not marked deprecated.
     */
    @Deprecated
    public abstract boolean enableRtc(int jitterBufferTime);

    /**
     * SDK初始化，申请sdk资源
     *
     * @param serverAddresses 服务器地址
     * @return 初始化是否成功
     */
    @Deprecated
    public abstract boolean enableRtc(AVChatServerAddresses serverAddresses);

    /**
     * Deprecated overload that also chooses hardware echo cancellation. It stays only so existing
     * callers still compile.
     */
    @Deprecated
    public abstract boolean enableRtc(int jitterBufferTime, boolean useHardwareAec);

    /**
     * Deprecated overload that combines jitter buffer, hardware echo cancellation and server
     * addresses in one call.
     */
    @Deprecated
    public abstract boolean enableRtc(int jitterBufferTime, boolean useHardwareAec, AVChatServerAddresses serverAddresses);

    /**
     * SDK初始化，申请sdk资源
     *
     * @param engineConfig 引擎配置
     * @return 初始化是否成功
     */
    public abstract boolean enableRtc(AVChatEngineConfig engineConfig);

    /**
     * 释放sdk资源
     *
     * @return 是否成功
     */
    public abstract boolean disableRtc();

    /**
     * 打开视频模块。
     *
     * @return 是否成功
     */
    public abstract boolean enableVideo();

    /**
     * 关闭视频模块。
     *
     * @return 是否成功
     */
    public abstract boolean disableVideo();

    /**
     * 设置视频质量策略。
     *
     * @param qualityStrategy 视频质量策略
     * @return boolean
     */
    public abstract boolean setVideoQualityStrategy(int qualityStrategy);

    /**
     * 设置本地视频预览窗口
     *
     * @param renderer          renderer
     * @param hardwareRendering 是否是硬件渲染
     * @param mirror            镜像模式
     * @return 是否成功.
     */
    public abstract boolean setupLocalVideoRender(IVideoRender renderer, boolean hardwareRendering,
                                                  int mirror);

    /**
     * 设置远端视频窗口，将远端视频渲染到目标窗口中。
     *
     * @param account           唯一标识
     * @param renderer          renderer
     * @param hardwareRendering 是否是硬件渲染
     * @param mirror            镜像模式
     * @return 是否成功.
     */
    public abstract boolean setupRemoteVideoRender(String account, IVideoRender renderer, boolean hardwareRendering,
                                                   int mirror);

    /**
     * 设置视频采集模块
     *
     * @param capturer 视频采集模块
     * @return 是否成功
     */
    public abstract boolean setupVideoCapturer(AVChatVideoCapturer capturer);

    /**
     * 启动画面预览。
     *
     * @return 是否成功
     */
    public abstract boolean startVideoPreview();

    /**
     * 停止画面预览。
     *
     * @return 是否成功
     */
    public abstract boolean stopVideoPreview();

    /**
     * 当前通话是否哑音
     *
     * @return 是否
     */
    public abstract boolean isLocalAudioMuted();

    /**
     * 哑音设置
     *
     * @param mute 是否
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 停止接收对方音频流。
     *
     * @param account 目标account
     * @param mute    是否
     */
    public abstract void muteRemoteAudio(String account, boolean mute);

    /**
     * 禁止接收所有对方音频流。
     *
     * @param mute 是否
     */
    public abstract void muteAllRemoteAudio(boolean mute);

    /**
     * 本地是否禁止接收所有对方音频流。
     *
     * @return 是否
     */
    public abstract boolean isAllRemoteAudioMuted();

    /**
     * 本地是否禁止接收特定对方的音频流。
     *
     * @param account 目标account
     * @return 是否
     */
    public abstract boolean isRemoteAudioMuted(String account);

    /**
     * 当前通话是否停止视频发送。
     *
     * @return 是否
     */
    public abstract boolean isLocalVideoMuted();

    /**
     * 停止视频数据发送。
     *
     * @param mute 是否
     */
    @Deprecated
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 当前通话本地是否停止接收对方的视频流。
     *
     * @param account 被禁止接收视频的目标account
     * @return 是否
     */
    public abstract boolean isRemoteVideoMuted(String account);

    /**
     * 停止本地接收对方的视频数据。
     *
     * @param account 目标account
     * @param mute    是否
     */
    @Deprecated
    public abstract void muteRemoteVideo(String account, boolean mute);

    /**
     * 更新声音播放设备
     *
     * @param mode 声音播放设备
     */
    public abstract void selectAudioDevice(int mode);

    /**
     * 请求汇报网络通话质量
     *
     * @param score 满意度打分
     * @param tags  用户选择的质量问题
     */
    public abstract void rate(int score, String tags);

    /**
     * 参数设置
     *
     * @param parameters 详情参考{@link AVChatParameters}
     */
    public abstract void setParameters(AVChatParameters parameters);

    /**
     * 参数获取
     *
     * @param parameters 详情参考{@link AVChatParameters}
     * @return 参数集合
     */
    public abstract AVChatParameters getParameters(AVChatParameters parameters);

    /**
     * 设置引擎的运行模式
     *
     * @param channelProfile 运行模式
     * @return 是否成功
     */
    public abstract boolean setChannelProfile(int channelProfile);

    /**
     * 获取当前通话标识
     *
     * @return 当前通话标识
     */
    public abstract long getCurrentChatId();


    /**
     * 创建一个房间
     *
     * @param roomName 房间名
     * @param optional 附属信息
     * @param callback 房间创建回调
     */
    public abstract void createRoom(final String roomName, final String optional, final AVChatCallback callback);

    /**
     * 创建一个房间，添加访问白名单
     *
     * @param roomName  房间名
     * @param optional  附属信息
     * @param whitelist 进入白名单，指定account才允许进入房间
     * @param callback  房间创建回调
     */
    public abstract void createRoom(final String roomName, final String optional, final List<String> whitelist, final AVChatCallback callback);

    /**
     * 进入房间。异步调用
     *
     * @param roomName 房间名
     * @param callType 房间类型
     * @param callback 进入房间回调
     */
    public abstract void joinRoom2(final String roomName, final AVChatType callType, final AVChatCallback callback);

    /**
     * 离开房间。异步调用
     *
     * @param roomName 房间名
     * @param callback 离开房间回调
     */
    public abstract void leaveRoom2(String roomName, AVChatCallback<Void> callback);

    /**
     * 返回用户account对应的uid.
     *
     * @param account 检索的用户ID
     * @return 用户的uid
     */
    public abstract Long getUidByAccount(String account);
}
