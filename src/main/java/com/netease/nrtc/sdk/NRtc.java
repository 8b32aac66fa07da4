/*
 * Abstract facade for a real-time audio and video engine. The abstract methods declare channel
 * joining, publish and subscribe, muting, device, effect and rendering operations. The static
 * create methods return an NRtcImpl. Every deprecated overload packs its loose arguments into an
 * EngineConfig through EngineConfig.Builder and forwards to the five-argument create, so
 * construction always ends in that one method. Static helpers hand permission checks,
 * compatibility setup and version reporting to IRtcEngine without needing an instance.
 */
package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

public abstract class NRtc {

    public abstract int dispose();

    public abstract int getConnectStatus();

    public abstract int getRole();

    public abstract Object getParameter(NRtcParameters.Key key);

    public abstract NRtcParameters getParameters(NRtcParameters params);

    public abstract void setParameter(NRtcParameters.Key key, Object object);

    public abstract void setParameters(NRtcParameters params);

    public abstract int setAutoPublish(boolean autoPublishAudio, boolean autoPublishVideo);

    public abstract int setRole(int role);

    public abstract boolean allRemoteAudioStreamMuted();

    public abstract boolean isMicrophoneMute();

    public abstract boolean localAudioStreamMuted();

    @Deprecated
    public abstract boolean localVideoStreamMuted();

    public abstract boolean isAutoPublishVideo();

    public abstract boolean isAutoSubscribeAudio();

    public abstract boolean isAutoSubscribeVideo();

    public abstract boolean remoteAudioStreamMuted(long accId);

    @Deprecated
    public abstract boolean remoteVideoStreamMuted(long accId);

    public abstract void selectAudioDevice(int device);

    public abstract boolean speakerEnabled();

    public abstract void preloadAudioEffect(int effectId, String filePath);

    public abstract int setPublishFallbackOption(int option);

    public abstract int setLocalVideoSimulcastModel(int model);

    public abstract boolean registerPlayAudioCallBack(IPlayAudioCallBack callBack);

    public abstract boolean registerRemoteAudioCallBack(long accid, IRemoteAudioCallBack callBack);

    public abstract int setChannelProfile(int channelProfile);

    public abstract int joinChannel(String token, String channelName, long accId);

    public abstract int leaveChannel();

    public abstract int muteLocalAudioStream(boolean mute);

    @Deprecated
    public abstract int muteLocalVideoStream(boolean mute);

    public abstract int muteAllRemoteAudioStream(boolean muted);

    public abstract int muteRemoteAudioStream(long accId, boolean muted);

    @Deprecated
    public abstract int muteRemoteVideoStream(long accId, boolean muted);

    public abstract int playAudioEffect(int effectId, int playTimes, boolean sendEnabled, float sendVolume);

    public abstract int setMicrophoneMute(boolean isMute);

    public abstract int setSpeaker(boolean enabled);

    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    public abstract int setVideoQualityStrategy(int strategy);

    public abstract int startVideoPreview();

    public abstract int stopPlayAudioEffect(int effectId);

    public abstract int stopVideoPreview();

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int publishVideo();

    public abstract int unpublishVideo();

    public abstract int subscribeVideo(long accId, int channelType);

    public abstract int unsubscribeVideo(long accId);

    public abstract int subscribeActiveAudio();

    public abstract int unsubscribeActiveAudio();

    public abstract int setupLocalVideoRenderer(IVideoRender render, int vhRatio, boolean mirror);

    public abstract int setupRemoteVideoRenderer(IVideoRender render, long accId, int channelType, boolean mirror);

    public abstract void rate(int score, String desc);

    public abstract void setAsMainArea(long accId, NRtcRoomServerCallback callback);

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, NRtcCallback listener) {
        // Passes a null token and a config built entirely from Builder defaults: osType
        // OSCategory.DEFAULT (1), lowEnergy false and null server addresses.
        return create(context, appKey, null, new EngineConfig.Builder().build(), listener);
    }

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String token, NRtcServerAddresses addresses, NRtcCallback listener) {
        // Only the server addresses are carried into the config, so lowEnergy stays false and
        // osType stays 1.
        return create(context, appKey, token, new EngineConfig.Builder().serverAddresses(addresses).build(), listener);
    }

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String token, boolean lowEnergy, NRtcServerAddresses addresses, NRtcCallback listener) {
        // Carries lowEnergy and the addresses, while osType keeps the Builder default of 1.
        return create(context, appKey, token, new EngineConfig.Builder().lowEnergy(lowEnergy).serverAddresses(addresses).build(), listener);
    }

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String token, boolean lowEnergy, int system, NRtcServerAddresses addresses, NRtcCallback listener) {
        // The int system argument becomes the config's osType; for example, passing OSCategory.TV
        // gives osType 6 instead of the default 1.
        return create(context, appKey, token, new EngineConfig.Builder().lowEnergy(lowEnergy).osType(system).serverAddresses(addresses).build(), listener);
    }

    public static NRtc create(Context context, String appKey, String token, EngineConfig config, NRtcCallback callback) {
        // The argument order changes here, because NRtcImpl takes the callback before the config.
        // Each call constructs a new engine object. A null config or token is handed on as given.
        return new NRtcImpl(context, appKey, token, callback, config);
    }

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean lowEnergy, NRtcCallback listener) {
        // Token and server addresses are both null, and only lowEnergy can differ from the Builder
        // defaults.
        return create(context, appKey, null, new EngineConfig.Builder().lowEnergy(lowEnergy).build(), listener);
    }

    /**
     * @deprecated use {@link #create(Context, String, String, EngineConfig, NRtcCallback)} instead
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean lowEnergy, int system, NRtcCallback listener) {
        // Sets lowEnergy and osType, and leaves the token and the server addresses null.
        return create(context, appKey, null, new EngineConfig.Builder().lowEnergy(lowEnergy).osType(system).build(), listener);
    }

    public static void initCompat(Context context) {
        // Static and independent of any instance, so it can run before any create call.
        IRtcEngine.initCompat(context);
    }

    public static List checkPermission(Context context) {
        // Returns the raw List from IRtcEngine; this signature does not fix its element type.
        return IRtcEngine.checkPermission(context);
    }

    public static NRtcVersion version() {
        // Builds a new NRtcVersion on every call and fills each field from a separate IRtcEngine
        // static getter, so nothing is cached between calls.
        NRtcVersion version = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return version;
    }

}
