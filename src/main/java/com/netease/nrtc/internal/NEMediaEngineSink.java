/*
 * Callback interface through which session, media and network events are reported; every method is
 * annotated @CalledByNative and @Keep and returns void. Events carry numeric codes or holder
 * objects rather than exceptions, so outcomes such as join, publish and subscribe arrive as
 * joinResult or resCode integers.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.stats.NetStatInfo;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.ArrayList;
import java.util.Map;

@Keep
public interface NEMediaEngineSink {
    @CalledByNative
    @Keep
    void onConnected(ConnectInfo connectInfo);

    @CalledByNative
    @Keep
    void onForceIdrFrame(long uid, int type);

    @CalledByNative
    @Keep
    void onJoinResult(int joinResult, int joinLocalId);

    @CalledByNative
    @Keep
    void onLiveEvent(int event);

    @CalledByNative
    @Keep
    void onLogin(LoginResInfo loginResInfo);

    @CalledByNative
    @Keep
    void onLogoutFinished();

    @CalledByNative
    @Keep
    void onNetQualityChange(long uid, int state, NetStatInfo netStatInfo);

    @CalledByNative
    @Keep
    void onP2PState(int state);

    @CalledByNative
    @Keep
    void onPeerDisconnected();

    @CalledByNative
    @Keep
    void onPeerNetTypeChange(int type);

    @CalledByNative
    @Keep
    void onPeopleJoined(long uid, PeopleJoinInfo joinInfo);

    @CalledByNative
    @Keep
    void onPeopleLeft(long uid, int mode);

    @CalledByNative
    @Keep
    void onProtocolIncompatible(int compatibleOption);

    @CalledByNative
    @Keep
    void onPublicIpChange(String address, boolean p2p);

    /**
     * info is a raw Map and resCode the outcome; no key or value types are declared.
     */
    @CalledByNative
    @Keep
    void onPublishVideoResult(Map info, int resCode);

    @CalledByNative
    @Keep
    void onReLogin(LoginResInfo loginResInfo);

    /**
     * Each frame arrives as a byte array together with sender uid, rotation, width, height and a
     * key flag.
     */
    @CalledByNative
    @Keep
    void onReceiveVideo(byte[] frame, long uid, int rotate, int width, int height, boolean key);

    @CalledByNative
    @Keep
    void onReceivedAudioSignal(long t1, long t2, long t3, long t4, long t5, long t6, long t7);

    @CalledByNative
    @Keep
    void onReloginCallback(int resCode);

    /**
     * streams is a raw ArrayList; the interface declares no element type.
     */
    @CalledByNative
    @Keep
    void onRemotePublishVideo(long uid, ArrayList streams);

    @CalledByNative
    @Keep
    void onRemoteSubscribeCallback(ArrayList streams);

    @CalledByNative
    @Keep
    void onRemoteUnpublishVideo(long uid);

    @CalledByNative
    @Keep
    void onRemoteUnsubscribeCallback();

    /**
     * Requests resolution, frame rate and bitrate together in one call; fps is a float while the
     * others are ints.
     */
    @CalledByNative
    @Keep
    void onRequestChangeVideoBitrate(int width, int height, float fps, int rate);

    @CalledByNative
    @Keep
    void onSendAudioSignal(int audioSignal, int rand);

    @CalledByNative
    @Keep
    void onServerDisconnected(int resCode);

    /**
     * Called when the media server resets its statistics of this client.
     */
    @CalledByNative
    @Keep
    void onServerResetStats();

    @CalledByNative
    @Keep
    void onSubscribeAudioResult(int resCode);

    /**
     * Video subscribe and unsubscribe results are keyed by uid and streamType, while the audio
     * ones carry only resCode.
     */
    @CalledByNative
    @Keep
    void onSubscribeVideoResult(long uid, int streamType, int resCode);

    @CalledByNative
    @Keep
    void onUnpublishVideoResult(int resCode);

    @CalledByNative
    @Keep
    void onUnsubscribeAudioResult(int resCode);

    @CalledByNative
    @Keep
    void onUnsubscribeVideoResult(long uid, int streamType, int resCode);

    @CalledByNative
    @Keep
    void onVideoDropFrame(int frameNum, int type, int codecType);
}
