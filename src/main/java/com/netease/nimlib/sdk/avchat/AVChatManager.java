package com.netease.nimlib.sdk.avchat;

import android.content.Context;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.List;

/**
 * 音视频通话与会议服务接口
 */
public abstract class AVChatManager extends AVChatManagerLite {

    /**
     * Hands the check straight to IRtcEngine and returns its list unchanged.
     */
    public static List checkPermission(Context ctx) {
        return IRtcEngine.checkPermission(ctx);
    }

    // 获取服务实例
    public static AVChatManager getInstance() {
        // Returns the same singleton field as AVChatManagerLite.getInstance, so both entry points
        // act on one shared object.
        return AVChatManagerImpl.InstanceHolder.instance;
    }

    /**
     * 设置本地视频的多流模式
     *
     * @param videoQualityMode 视频模式
     * @return 引擎错误码
     */
    public abstract int setLocalVideoSimulcastModel(int videoQualityMode);

    /**
     * 注册声音输出的回调，通过该接口可以获取输出的声音数据
     *
     * @param callback 回调
     * @return 是否成功
     */
    public abstract boolean registerPlayAudioCallBack(IAVChatPlayAudioCallBack callback);

    /**
     * 设置网络代理服务器。
     *
     * @param proxy 网络代理
     */
    public abstract void setNetworkProxy(AVChatNetworkProxy proxy);

    /**
     * 获取当前网络代理服务器
     *
     * @return 当前网络代理
     */
    public abstract AVChatNetworkProxy getNetworkProxy();

    /**
     * Pushes one frame of external audio. sampleRate, sampleSize and channelCount describe how the
     * bytes in data are laid out, so they must match the real buffer. is10ms marks a frame of 10
     * milliseconds.
     */
    public abstract int pushExternalAudioData(byte[] data, int frameType, int sampleRate, int
        sampleSize, int channelCount, boolean is10ms);

    /**
     * 当前用户切换观众或主播角色
     *
     * @param audience 是否观众，true为观众；false为主播
     * @return 是否成功
     */
    public abstract boolean enableAudienceRole(boolean audience);

    /**
     * 当前用户是否观众
     *
     * @return 是否为观众
     */
    public abstract boolean isAudienceRole();

    /**
     * 获取音视频链接状态
     *
     * @return int 状态
     */
    public abstract int getConnectStatus();

    /**
     * 注册超时通知的监听
     *
     * @param observer 观察者
     * @param register true为注册，false为注销
     */
    @Deprecated
    public abstract void observeTimeoutNotification(Observer observer, boolean register);

    /**
     * 视频通话内部recorder开启录制
     *
     * @param fileName 录制文件名
     * @return 是否成功
     */
    public abstract boolean startAVRecording(String fileName);

    /**
     * 视频通话内部recorder停止录制
     *
     * @param fileName 录制文件名，同startAVRecording
     * @return 是否成功
     */
    public abstract boolean stopAVRecording(String fileName);

    /**
     * 视频通话内部快照功能。
     *
     * @param file 快照文件路径
     * @return 是否成功
     */
    public abstract boolean takeSnapshot(String file);

    /**
     * 开始本地音频录制
     *
     * @param recordType 录制类型
     * @return T:成功 F:失败
     */
    public abstract boolean startAudioRecording(int recordType);

    /**
     * 停止本地音频录制并保存文件
     *
     * @return T:成功 F:失败
     */
    public abstract boolean stopAudioRecording();

    /**
     * 开始本地音频录制
     *
     * @return T:成功 F:失败
     */
    public abstract boolean startAudioRecording();

    // 外部音频源接口
    public abstract boolean setExternalAudioSource(boolean enable);

    /**
     * 推入外部音频流，用于混音
     *
     * @param pData      音频数据
     * @param size       数据长度
     * @param sampleRate 采样率
     * @param channel    通道数
     */
    public abstract int pushExternalAudioMixingStream(byte[] pData, int size, int sampleRate, int channel);

    /**
     * 设置是否使用外部音频流
     *
     * @param enable          是否开启
     * @param headsetBalanced 是否开启耳返
     * @param mute            是否开启静音
     */
    public abstract boolean setExternalAudioMixingStream(boolean enable, boolean headsetBalanced, boolean mute);

    // 播放本地采集的声音
    public abstract boolean startPlayCapturedAudio();

    /**
     * Stops the local playback that startPlayCapturedAudio began.
     */
    public abstract boolean stopPlayCapturedAudio();

    /**
     * Sets the volume used when playing back the locally captured audio.
     */
    public abstract boolean setPlayCapturedAudioVolume(float playCapturedAudioVolume);

    /**
     * 设置当前混音发送音量
     *
     * @param volume 音量
     * @return T:成功 F:失败
     */
    public abstract boolean setAudioMixingSendVolume(float volume);

    /**
     * 设置当前混音播放音量
     *
     * @param volume 音量
     * @return T:成功 F:失败
     */
    public abstract boolean setAudioMixingPlaybackVolume(float volume);

    /**
     * 拖动当前混音进度
     *
     * @param offset 毫秒
     * @return T:成功 F:失败
     */
    public abstract boolean seekAudioMixing(long offset);

    /**
     * 暂停当前混音
     *
     * @return T:成功 F:失败
     */
    public abstract boolean pauseAudioMixing();

    /**
     * 恢复混音
     *
     * @return T:成功 F:失败
     */
    public abstract boolean resumeAudioMixing();

    /**
     * 停止当前混音
     *
     * @return T:成功 F:失败
     */
    public abstract boolean stopAudioMixing();

    /**
     * 开始本地混音，混音事件以onAudioMixingEvent()的形式告诉上层
     *
     * @param path           文件路径
     * @param playback       是否本地播放
     * @param sendAndPlayNew 是否发给对方
     * @param count          个数
     * @param playbackVolume 播放音量
     * @return T:成功 F:失败
     */
    public abstract boolean startAudioMixing(String path, boolean playback, boolean sendAndPlayNew, int count, float
        playbackVolume);

    /**
     * 加载音频文件到内存
     *
     * @param effectID 音频ID
     * @param path     音频路径
     */
    public abstract void preloadAudioEffect(int effectID, String path);

    /**
     * 播放音频
     *
     * @param effectId  音频ID(自定义)
     * @param loopCount 循环次数
     * @param sendFlag  音频发送属性
     * @param volume    音量
     * @return T:成功 F:失败
     */
    public abstract boolean playAudioEffect(int effectId, int loopCount, boolean sendFlag, float volume);

    /**
     * 停止播放音频
     *
     * @param effectId 音频ID
     * @return T:成功 F:失败
     */
    public abstract boolean stopPlayAudioEffect(int effectId);

    /**
     * 多人通话，设置自动发布或订阅状态
     *
     * @param publish   是否是自动发布
     * @param subscribe 是否是自动订阅
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int setAutoPublish(boolean publish, boolean subscribe);

    /**
     * 是否自动发布视频
     *
     * @return 是否
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 是否自动订阅音频
     *
     * @return 是否
     */
    public abstract boolean isAutoSubscribeAudio();

    /**
     * 是否自动订阅视频
     *
     * @return 是否
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 设置发布视频流的回退选项
     *
     * @param option 回退选项
     * @return 引擎错误码
     */
    public abstract int setPublishFallbackOption(int option);

    /**
     * 发布自己的音视频流
     *
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     * @see #startVideoPreview() 预览视频
     * @see #stopVideoPreview() 结束预览视频
     */
    public abstract int publishVideo();

    /**
     * 取消发布自己的音视频流
     *
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int unpublishVideo();

    /**
     * 订阅某路视频流
     *
     * @param account 用户account
     * @param type    视频流类型
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int subscribeVideo(String account, int type);

    /**
     * 取消订阅某路视频流
     *
     * @param account 用户account
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int unsubscribeVideo(String account);

    /**
     * 订阅音频流，结果通过onSubscribeAudioResult()回调
     *
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int subscribeActiveAudio();

    /**
     * 取消订阅音频流，结果通过onUnsubscribeAudioResult()回调
     *
     * @return 引擎错误码 {@link com.netease.nrtc.engine.rawapi.RtcCode}
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 注册远端音频观察者，以监听音频流 {@link IAVChatRemoteAudioCallBack}
     *
     * @param account  用户account
     * @param callBack RemoteAudioCallBack实现类
     * @return T:成功 F:失败
     */
    public abstract boolean registerRemoteAudioCallBack(String account, IAVChatRemoteAudioCallBack callBack);

    /**
     * 设置主画面
     *
     * @param remoteAccount 用户account
     * @param callback      回调
     */
    public abstract void setAsMainArea(String remoteAccount, AVChatRoomServerCallback callback);
}
