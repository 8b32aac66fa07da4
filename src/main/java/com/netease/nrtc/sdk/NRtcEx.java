package com.netease.nrtc.sdk;

import android.content.Context;
import android.opengl.EGLContext;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.yunxin.base.utils.StringUtils;

/**
 * 通话SDK对外接口扩展抽象类
 */
public abstract class NRtcEx extends NRtc {
    /**
     * 开始网络探测
     *
     * @param context          application context
     * @param videoUploadHosts video slice file upload url hosts
     * @param videoQuality     specified video quality for {@link NRtcVideoEncodeConfig.NRtcVideoQuality}, use {@link NRtcNetDetectType#AUDIO} for no video
     * @param callback         net detect result callback
     */
    public static String startNetDetect(Context context, String videoUploadHosts, int videoQuality, NRtcNetDetectCallback callback) {
        // 仅探测音频时探测类型为0，否则为5
        return INetDetectEngine.startNetDetect(context, videoUploadHosts, EnvironmentUtil.getLogDir(context),
                (videoQuality == NRtcNetDetectType.AUDIO)? 0: 5,
                videoQuality,
                new IRtcNetDetectHandler() {
                    // Runs whenever the engine reports a result, so callers get one callback per
                    // result with the uuid that startNetDetect returned, letting them match
                    // results to detections.
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        // A null callback is allowed: detection still runs and results are
                        // dropped. The result object itself is dereferenced without a null check,
                        // so the engine must always pass one.
                        if (callback != null) {
                            // Argument order is fixed by NRtcNetDetectCallback: uuid, code, loss,
                            // then rtt max, min, avg and mdev, then detailInfo. Swapping two rtt
                            // fields compiles but silently mislabels the numbers.
                            callback.onNetDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                        }
                    }
                });
    }

    /**
     * 开始网络探测
     *
     * @param context          application context
     * @param videoUploadHosts video slice file upload url hosts
     * @param logDir           logDir
     * @param videoQuality     specified video quality for {@link NRtcVideoEncodeConfig.NRtcVideoQuality}, use {@link NRtcNetDetectType#AUDIO} for no video
     * @param callback         net detect result callback
     */
    public static String startNetDetect(Context context, String videoUploadHosts, String logDir, int videoQuality, NRtcNetDetectCallback callback) {
        // 仅探测音频时探测类型为0，否则为5
        return INetDetectEngine.startNetDetect(context, videoUploadHosts, StringUtils.isEmpty(logDir) ? EnvironmentUtil.getLogDir(context) : logDir,
                (videoQuality == NRtcNetDetectType.AUDIO)? 0: 5,
                videoQuality,
                new IRtcNetDetectHandler() {
                    // Same adapter as the overload without logDir; the two must stay in step so
                    // both entry points report results identically.
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        // Null callback means results are discarded, not that detection is
                        // skipped.
                        if (callback != null) {
                            callback.onNetDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                        }
                    }
                });
    }

    /**
     * 停止探测
     *
     * @param uuid 探测的唯一标识
     */
    public static void stopNetDetect(String uuid) {
        // The uuid must be the value returned by startNetDetect; it is passed through unchanged.
        INetDetectEngine.stopNetDetect(uuid);
    }

    /**
     * 设置网络代理
     */
    public abstract void setNetworkProxy(NRtcNetworkProxy networkProxy);

    /**
     * get network proxy
     */
    public abstract NRtcNetworkProxy getNetworkProxy();

    /**
     * 开始音视频录制(需要开通音视频录制功能)
     */
    public abstract int startAVRecording(long channelId);

    /**
     * 结束音视频录制
     */

    public abstract int stopAVRecording(long channelId);

    /**
     * 截图
     */
    public abstract int takeSnapshot(long channelId);

    /**
     * 开始音频混音
     * 1.混音文件的音轨变化成网络和本地一起播放
     * 2.支持本地：.aac, .mp3. .wav, .aac文件
     * 3.支持网络：.aac, .mp4, .wac, .m4a文件
     * 4.文件需要一直存在到 stopAudioMixing 被调用
     * 5.loopback == true， 一直循环播放
     * 6.loopback == false, 文件顺序播放完毕，并通过 NRtcCallback.onAudioMixingFinish(int reasonCode)回调播放结束
     * 7.通话前录制,在adjustRecordingSingalVolume和adjustPlaybackSingalVolume配置之前调用，
     * 在配置metting模式之后调用，否则没有声音,在加入房间之前调用,不走采集(变声,魔化等);通话中录制,走采集(变声,魔化等）.
     * 8,通话前音乐混音在mute之后,通话中音乐混音在mute之前
     *
     * @param path      文件的本地路径
     * @param loopback  是否循环播放
     * @param replace   是否使用音乐替换麦克风采集到的录音
     * @param cycles    循环次数
     * @param sendEnable 混音发送音量
     */
    public abstract int startAudioMixing(String path, boolean loopback, boolean replace, int cycles, float sendEnable);

    /**
     * 停止音频混音
     */
    public abstract int stopAudioMixing();

    /**
     * 暂停音频混音
     */
    public abstract int pauseAudioMixing();

    /**
     * 继续音频混音
     */
    public abstract int resumeAudioMixing();

    /**
     * 设置混音send音量大小 修改后当前会话永久生效，直到修改音量
     *
     * @param sendEnable send音量
     */
    public abstract int setAudioMixingSendVolume(float sendEnable);

    /**
     * 设置混音播放音量 修改后当前会话永久生效，直到修改音量
     */
    public abstract int setAudioMixingPlaybackVolume(float playbackEnable);

    /**
     * 设置音乐mix混音时间点
     * 1.文件的local播放、seek同步，送出去的local等比seek同步，两边一定会同步
     */
    public abstract int seekAudioMixing(long timestamp);

    /**
     * 开始录音
     * 录音文件为用户配置路径{@link NRtcChannelOptionalConfig .setPreferredAudioRecordDir}下的fileName.aac文件，
     * 如果未配置录制路径，使用默认路径{@link EnvironmentUtil#getLogDir}在log目录下生成md5.aac文件
     */
    public abstract int startAudioRecording();

    /**
     * 开始录音,录音文件为用户配置路径{@link NRtcChannelOptionalConfig#setPreferredAudioRecordDir}下的fileName.aac文件，
     * 如果未配置录制路径，使用默认路径{@link EnvironmentUtil#getLogDir}在log目录下生成md5.aac文件
     */
    public abstract int startAudioRecording(int enableNoAudioDevice);

    /**
     * 停止录音
     */
    public abstract int stopAudioRecording();

    /**
     * 开启播放录音采集
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放录音采集
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 设置接收的所有用户的音量大小
     *
     * @param volume 音量大小
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 设置外部音频源，默认SDK内部采集
     */
    public abstract int setExternalAudioSource(boolean enable);

    /**
     * 发送外部音频源采集数据，支持pcm/pcma/pcmu数据封装，
     */
    public abstract int pushExternalAudioData(byte[] input, int inputLength,
                                              int sampleRate, int channelCount, int bitCount, boolean usePcm);


    /**
     * 开启外部原始音频流
     */
    public abstract int setExternalAudioMixingStream(boolean enable, boolean enableSend, boolean enablePlayback);

    /**
     * 外部原始音频输入
     *
     * @param buffer       输入的字节Buffer
     * @param length       输入的字节Buffer长度
     * @param sampleRate   输入的音频pcm编码采样率
     * @param channelCount 输入的音频pcm编码声道数
     */
    public abstract int pushExternalAudioMixingStream(byte[] buffer, int length, int sampleRate, int channelCount);

    /**
     * VR模式中，更新共享EGLContext
     */
    public abstract int updateSharedEGLContext(EGLContext newSharedContext);

    /**
     * VR模式中，更新共享EGLContext
     */
    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext newSharedContext);

    /**
     * Abstract accessor for the debug bridge; each concrete engine decides what it returns.
     */
    public abstract NRtcDebugBridge getDebugBridge();
}
