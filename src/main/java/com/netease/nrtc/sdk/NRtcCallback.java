/*
 * Listener interface for engine events: errors, connection and device changes, audio and video
 * frame hooks, channel membership, statistics, and the results of publish and subscribe requests.
 * An implementation is passed as the callback argument of NRtc.create, which hands it to NRtcImpl.
 * Implementers must provide every method, since none has a default body.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

public interface NRtcCallback {

    void onError(int error, int event);

    void onConnectionTypeChanged(int newConnectionType);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onAudioEffectPlayEvent(int effectId, int event);

    void onAudioEffectPreload(int effectId, int event);

    void onAudioMixingProgressUpdated(long currentPosition, long total);

    void onUserEnableVideo(long accountId, boolean on);

    void onUserMuteVideo(long accountId, boolean on);

    void onDeviceEvent(int event, String desc);

    /**
     * The available devices arrive as a raw Set, so this signature does not fix the element type.
     */
    void onAudioDeviceChanged(int current, Set available, boolean isConnected);

    void onFirstVideoFrameAvailable(long accountId);

    void onVideoFrameResolutionChanged(long accountId, int width, int height, int rotate);

    void onVideoFpsReported(long accountId, int fps);

    void onFirstVideoFrameRendered(long accountId);

    /**
     * This overload takes com.netease.nrtc.sdk.video.VideoFrame, plus an array of source frames
     * and a filter parameter. The overload below takes the common VideoFrame type, so the two are
     * told apart by their parameter types.
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame videoFrame, com.netease.nrtc.sdk.video.VideoFrame[] sourceVideoFrames,
                               VideoFilterParameter param);

    /**
     * Uses com.netease.nrtc.sdk.common.VideoFrame, imported at the top, together with a mirror
     * flag.
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, boolean needMirror);

    boolean onAudioFrameFilter(AudioFrame audioFrame);

    void onCallEstablished();

    /**
     * The user id here is an int, while the other callbacks identify accounts with a long.
     */
    void onJoinedChannel(long code, String file, String elapsed, int uid);

    void onLeftChannel(SessionStats sessionStats);

    void onUserJoined(long accountId);

    void onUserLeft(long accountId, RtcStats stats, int reason);

    void onNetworkQuality(long accountId, int quality, NetStats deliveryStats);

    /**
     * Speaker energy arrives as two separate arrays, one of account ids and one of energies, plus
     * a target value and a total.
     */
    void onReportSpeaker(int targetEnergy, long[] accountIdList, int[] energyList, int energyTotal);

    void onSessionStats(SessionStats stats);

    void onUserMuteAudio(long accountId, boolean on);

    void onRemotePublishVideo(long accountId, int[] videoTypes);

    void onRemoteUnpublishVideo(long accountId);

    void onLiveEvent(int ret);

    void onPublishVideoResult(int ret);

    void onUnpublishVideoResult(int ret);

    void onSubscribeAudioResult(int ret);

    void onUnsubscribeAudioResult(int ret);

    void onSubscribeVideoResult(long accountId, int videoType, int result);

    void onUnsubscribeVideoResult(long accountId, int videoType, int result);
}
