/*
 * Declares the callbacks native audio code invokes: supplying and consuming audio frames per
 * track, sending frames, speaker energy reports, audio mixing and sound effect status codes,
 * mixing progress and the device module's initialization result.
 */
package com.netease.nrtc.voice.internal;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface AudioNativeCallback {

    @CalledByNative
    @Keep
    WrappedNativeAudioFrame onGetAudioFrame(long track, int type);

    @CalledByNative
    @Keep
    boolean onPlayAudioFrame(WrappedNativeAudioFrame frame);

    @CalledByNative
    @Keep
    int onSendAudioFrame(long track, WrappedNativeAudioFrame frame);

    @CalledByNative
    @Keep
    void onReportSpeaker(int len, long[] users, int[] energys, int myVolume);

    @CalledByNative
    @Keep
    void onAudioMixingEvent(int event);

    @CalledByNative
    @Keep
    void onAudioEffectPlayEvent(int id, int code);

    @CalledByNative
    @Keep
    void onAudioMixingProgress(long totalTs, long playedTs);

    @CalledByNative
    @Keep
    void onDeviceModuleInitializeResult(boolean initialized);

}
