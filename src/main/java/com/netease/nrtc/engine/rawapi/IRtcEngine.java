package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.opengl.EGLContext;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.utils.SystemPermissionUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.util.List;

/**
 * RTC引擎入口
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class IRtcEngine {

    static {
        // Runs once when the class loads, so the native base library is in place before any engine
        // method or create call.
        LibraryUtils.loadLibrary("yxbase");
    }

    /**
     * 创建RTC引擎
     * @param context             应用上下文
     * @param appKey              RTC SDK APP KEY
     * @param logDir              日志目录
     * @param lowEnergy           低能耗模式
     * @param osType              系统类型
     * @param customAddress       自定义地址，可部分或者全部更改SDK请求的地址，传null 时启用SDK默认分配
     * @param rtcEngineEventHandler RtcEngine事件处理
     * @return RTC引擎实例
     */
    public static IRtcEngine create(Context context, String appKey,
                                    String logDir, boolean lowEnergy,
                                    int osType, RtcServerAddresses customAddress,
                                    IRtcEventHandler rtcEngineEventHandler) {
        // Each call builds a new engine; pair every instance with dispose.
        return new RtcEngineImpl(context, appKey, logDir, lowEnergy, osType, customAddress, rtcEngineEventHandler);
    }

    /**
     * 检测系统权限
     * @param context 当前上下文
     */
    public static List checkPermission(Context context) {
        // Returns whatever list SystemPermissionUtils reports for this context.
        return SystemPermissionUtils.checkPermission(context);
    }

    /**
     * Sets up CompatManager with the compat server of the server.conf asset ("compat_server"), else
     * with a fixed config endpoint; the engine does not call this itself.
     */
    public static void initCompat(Context context) {
        RtcServerAddresses addresses = RtcPrivatizationConfig.getServerAddress(context);
        if (addresses != null && SdkEnvironmentLogger.isHttpUrl(addresses.compatServer)) {
            CompatManager.init(context, addresses.compatServer);
            return;
        }
        CompatManager.init(context, "https://lbs.netease.im/cc/nrtc/v2");
    }

    /**
     * The version name and code below are separate literals; keep them in step when either
     * changes.
     */
    public static String versionName() {
        return "5.0.0";
    }

    public static int versionCode() {
        // The integer form of the version, for numeric comparison.
        return 3201;
    }

    /**
     * Build metadata is returned as fixed strings and is not read at runtime.
     */
    public static String buildHost() {
        return "builduser@buildhost.example";
    }

    public static String buildDate() {
        return "星期三 五月 27 10:41:43 2020";
    }

    public static String buildRevision() {
        return "cb9d9be";
    }

    public static String buildBranch() {
        return "HEAD";
    }

    public static String buildType() {
        return "release";
    }

    /**
     * Names the server environment this build targets.
     */
    public static String serverEnv() {
        return "rel";
    }

    // ---------------------------------------------------------------------------------------------
    // rtc initialize

    /**
     * 销毁RTC引擎，与RTC引擎{@link IRtcEngine#create(Context, String, String,
     * boolean, int, RtcServerAddresses, IRtcEventHandler)}对应
     * @return 成功0，失败返回-1
     */
    public abstract int dispose();

    // ---------------------------------------------------------------------------------------------

    /**
     * 设置频道模式（在加入频道前调用）
     * @param channelProfile {@link RtcChannelProfile}
     * @return 成功0，失败返回-1
     */
    public abstract int setChannelProfile(int channelProfile);

    /**
     * 加入频道
     * @param info  频道配置
     * @param connectKey       频道key
     */
    public abstract int joinChannel(RtcConfig info, long connectKey);

    /**
     * 退出频道
     * @return 成功0，失败返回-1
     */
    public abstract int leaveChannel();

    /**
     * 用户重新进行认证
     * @param info 房间信息
     */
    public abstract void setNewLoginConfig(RtcConfig info);

    // ---------------------------------------------------------------------------------------------
    // Camera
    /**
     * 预览开始
     * @return 成功0，失败返回-1
     */
    public abstract int startVideoPreview();

    /**
     * 预览终止
     * @return 成功0，失败返回-1
     */
    public abstract int stopVideoPreview();

    /**
     * 设置视频采集器
     * @param videoControlMode 视频采集器
     * @return 成功0，失败返回-1
     */
    public abstract int setupVideoCapturer(IVideoCapturer videoControlMode);

    /**
     * 启用视频
     * @return 成功0，失败返回-1
     */
    public abstract int enableVideo();

    /**
     * 禁用视频
     * @return 成功0，失败返回-1
     */
    public abstract int disableVideo();

    /**
     * 开启发送视频流
     * @return 成功0，失败返回-1
     */
    public abstract int publishVideo();

    /**
     * 停止发送视频流
     * @return 成功0，失败返回-1
     */
    public abstract int unpublishVideo();

    /**
     * 设置本地视频渲染
     * @param render IVideoRender
     * @param scaleMode  参考 RenderScaleMode
     * @param mirror  是否镜像
     * @return  失败返回-1，成功0
     */
    public abstract int setupLocalVideoRenderer(IVideoRender render, int scaleMode, boolean mirror);

    /**
     * 设置远端视频渲染
     * @param render IVideoRender
     * @param uid uid
     * @param scaleMode  参考 RenderScaleMode
     * @param mirror  是否镜像
     * @return  失败返回-1，成功0
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender render, long uid, int scaleMode, boolean mirror);

    /**
     * 设置视频流的策略
     * @param strategy, 视频流的策略
     * @return 成功0，失败返回-1
     */
    public abstract int setVideoQualityStrategy(int strategy);

    /**
     * 更新共享的EGLContext
     * @param sharedContext    共享上下文
     * @return 成功0，失败返回-1
     */
    public abstract int updateSharedEGLContext(EGLContext sharedContext);


    /**
     * Overload for the older javax.microedition.khronos EGL context type; the android.opengl
     * overload above takes the newer type.
     */
    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext);


    /**
     * 本地视频流禁用/启用
     * @return 成功0，失败返回-1
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 本地视频流禁音状态
     * @return true代表禁音，false未禁音
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * 远端视频流禁用/启用
     * @param account 用户account
     * @return 成功0，失败返回-1
     */
    public abstract int muteRemoteVideoStream(long account, boolean mute);

    /**
     * 远端视频流禁音状态
     * @param account 用户account
     * @return true代表禁音，false未禁音
     */
    public abstract boolean remoteVideoStreamMuted(long account);

    /**
     * 接收远端用户发送的视频流
     * @param account 用户account
     * @param type see {@link com.netease.nrtc.sdk.rts.constant.RtsVideoStreamType }
     * @return 成功0，失败返回-1
     */
    public abstract int subscribeVideo(long account, int type);

    /**
     * 不接收远端用户发送的视频流
     * @param account 用户account
     * @return 成功0，失败返回-1
     */
    public abstract int unsubscribeVideo(long account);

    /**
     * 截取远端视频图片
     * @param account 用户account
     * @return 成功0，失败返回-1
     */
    public abstract int takeSnapshot(long account);

    /**
     * 是否自动发送视频流
     * @return true则自动发送，false则不自动发送
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 是否自动接收所有远端用户视频流
     * @return true则自动接收，false则不自动接收
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 是否自动接收所有远端用户音频流
     * @return true则自动接收，false则不自动接收
     */
    public abstract boolean isAutoSubscribeAudio();

    /**
     * 设置是否自动发送音/视频流
     * @param suboptimalDisconnectTime audio 是否打开
     * @param suboptimalTimesFallbackAudio 是否打开
     * @return 成功0，失败返回-1
     */
    public abstract int setAutoPublish(boolean suboptimalDisconnectTime, boolean suboptimalTimesFallbackAudio);

    // ---------------------------------------------------------------------------------------------
    // Audio

    /**
     * mute麦克风
     * @param mute 打开/关闭
     * @return 成功0，失败返回-1
     */
    public abstract int setMicrophoneMute(boolean mute);

    /**
     * 禁用麦克风
     * @param mute true代表禁用麦克风，false代表启用麦克风
     * @return 成功0，失败返回-1
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 打开或关闭扬声器
     * @param speakerOn 打开/关闭
     * @return 成功0，失败返回-1
     */
    public abstract int setSpeakerphoneOn(boolean speakerOn);

    /**
     * 本地音频流是否mute
     * @return 是true，否false
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 是否打开扬声器
     * @return 打开true，关闭false
     */
    public abstract boolean isSpeakerphoneOn();

    /**
     * 指定当前设备的音频类型
     * @param type 此时的音频设备类型 {@link com.netease.nrtc.engine.rawapi.RtcAudioDevice}
     */
    public abstract void selectAudioDevice(int type);

    /**
     * 麦克风是否mute
     * @return 是true，否false
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 远端音频流禁用/启用
     * @param account 用户account
     * @return 成功0，失败返回-1
     */
    public abstract int muteRemoteAudioStream(long account, boolean mute);

    /**
     * 远端音频流是否mute
     * @param account 用户account
     * @return 是true，否false
     */
    public abstract boolean remoteAudioStreamMuted(long account);

    /**
     * 接收音频
     * @return 成功0，失败返回-1
     */
    public abstract int subscribeActiveAudio();

    /**
     * 不接收音频
     * @return 成功0，失败返回-1
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 设置外部音频采集
     * @param enabled true开启，false关闭
     * @return 成功0，失败返回-1
     */
    public abstract int setExternalAudioSource(boolean enabled);

    /**
     * 设置external audio mixing stream
     * @param enableMix true开启，false关闭
     * @param enablePlayback true开启，false关闭
     * @param enableRecord true开启，false关闭
     * @return 成功0，失败返回-1
     */
    public abstract int setExternalAudioMixingStream(boolean enableMix, boolean enablePlayback, boolean enableRecord);

    /**
     * 采用外部输入的音频数据
     * @param buffer AudioData
     * @param length 音频数据长度
     * @param sampleRate 采样率
     * @param numOfChannels 通道数
     * @return 成功0，失败返回-1
     */
    public abstract int pushExternalAudioData(byte[] buffer, int length, int sampleRate, int numOfChannels, int bytesPerSample, boolean isEnd);

    /**
     * 采用外部输入的混音数据
     * @param buffer AudioData
     * @param sampleRate 采样率
     * @param numOfChannels 通道数
     * @param numOfFrames 帧数
     * @return 成功0，失败返回-1
     */
    public abstract int pushExternalAudioMixingStream(byte[] buffer, int sampleRate, int numOfChannels, int numOfFrames);

    /**
     * 播放音频回调注册
     * @param callback 回调
     * @return true注册成功，false注册失败
     */
    public abstract boolean registerPlayAudioCallBack(final IPlayAudioCallBack callback);

    /**
     * 远端音频流回调注册
     * @param callback 回调
     * @return true注册成功，false注册失败
     */
    public abstract boolean registerRemoteAudioCallBack(long uid, final IRemoteAudioCallBack callback);

    // ---------------------------------------------------------------------------------------------
    // Audio Mixing

    /**
     * 开始混音
     * @param filePath  文件路径
     * @param cycles    重复次数
     * @param volume    混音大小
     * @return 成功0，失败返回-1
     */
    public abstract int startAudioMixing(String filePath, boolean replace, boolean loopback, int cycles, float volume);

    /**
     * 停止混音
     * @return 成功0，失败返回-1
     */
    public abstract int stopAudioMixing();

    /**
     * 继续混音
     * @return 成功0，失败返回-1
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停混音
     * @return 成功0，失败返回-1
     */
    public abstract int pauseAudioMixing();

    /**
     * 修改混音发送音量
     * @param volume 音量
     * @return 成功0，失败返回-1
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 设置混音播放音量
     * @param volume 音量
     * @return 成功0，失败返回-1
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 跳到指定播放
     * @param position 位置
     * @return 成功0，失败返回-1
     */
    public abstract int seekAudioMixing(long position);

    // ---------------------------------------------------------------------------------------------
    // Audio Effect

    /**
     * 播放音效
     * @param soundId 音频ID
     * @param loopCount 循环次数
     * @param send 是否发送
     * @param volume 音量大小
     * @return 成功0，失败返回-1
     */
    public abstract int playAudioEffect(int soundId, int loopCount, boolean send, float volume);

    /**
     * 停止音频文件播放
     * @param soundId 音频ID
     * @return 成功0，失败返回-1
     */
    public abstract int stopPlayAudioEffect(int soundId);

    /**
     * 预加载音频数据
     * @param soundId 音频ID
     * @param filePath  音频文件
     */
    public abstract void preloadAudioEffect(int soundId, String filePath);

    // ---------------------------------------------------------------------------------------------
    // Audio Record

    /**
     * 开始录音
     * @return 成功0，失败返回-1
     */
    public abstract int startAudioRecording();

    /**
     * 开始录音
     * @param recType
     * {@link RtcAudioRecordType }
     * @return 成功0，失败返回-1
     */
    public abstract int startAudioRecording(int recType);

    /**
     * 停止录音
     * @return 成功0，失败返回-1
     */
    public abstract int stopAudioRecording();

    /**
     * 设置采集音频数据播放的音量
     * @param volume 音量
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 开始播放采集的音频数据
     * @return 成功0，失败返回-1
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放采集的音频数据
     * @return 成功0，失败返回-1
     */
    public abstract int stopPlayCapturedAudio();

    // ---------------------------------------------------------------------------------------------
    // AV record

    /**
     * 开始音视频录制
     * @param account 录制用户account
     * @return 成功0，失败返回-1
     */
    public abstract int startAVRecording(long account);

    /**
     * 停止音视频录制
     * @param account 录制用户account
     * @return 成功0，失败返回-1
     */
    public abstract int stopAVRecording(long account);

    // ---------------------------------------------------------------------------------------------
    // Stats, devices info, session info

    /**
     * 获取连接状态 {@link com.netease.nrtc.engine.rawapi.RtcConnectionType}
     * @return 连接状态.
     */
    public abstract int getConnectStatus();

    /**
     * 获取当前角色的类型 {@link com.netease.nrtc.engine.rawapi.RtcRole}
     * @return 角色类型
     */
    public abstract int getRole();

    // ---------------------------------------------------------------------------------------------
    // Others

    /**
     * 通话评分
     * @param level 通话等级
     * @param comment 用户填写的评价
     */
    public abstract void rate(int level, String comment);

    // ---------------------------------------------------------------------------------------------
    // Auth info set

    /**
     * 获取通话参数
     * @return 见 {@link com.netease.nrtc.engine.rawapi.RtcParameters }
     */
    public abstract RtcParameters getParameters(RtcParameters parameters);

    /**
     * 设置通话参数
     * @param parameters see {@link com.netease.nrtc.engine.rawapi.RtcParameters}
     */
    public abstract void setParameters(RtcParameters parameters);

    /**
     * 设置本地视频的simulcast模式
     * @param simulcast @see
     *                  {@link com.netease.nrtc.engine.rawapi.RtcVideoResolution}
     * @return -1表示传入的参数有误
     */
    public abstract int setLocalVideoSimulcastModel(int simulcast);

    /**
     * 设置发布回退策略
     * @param poll 回退选项
     * @return 0设置成功，-1错误
     */
    public abstract int setPublishFallbackOption(int poll);

    /**
     * 设置当前角色
     * @param role @see {@link com.netease.nrtc.engine.rawapi.RtcRole}
     */
    public abstract int setRole(int role);

    /**
     * 将用户设置为会议模式的主画面
     * @param accountId 用户的account
     * @param callback 结果回调，异步执行
     */
    public abstract void setAsMainArea(long accountId, IRtcRoomServerHandler callback);
}
