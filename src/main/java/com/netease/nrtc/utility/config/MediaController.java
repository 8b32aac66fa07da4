/*
 * Process-wide holder of media settings: it tracks the local network type from
 * NetworkStateObserver, an optional remote type and the audio codec mode in a MediaConfig, plus
 * VideoSettings per video type. Registered ChannelListeners are told when the network type, audio
 * mode or a resolution changes. init must run first to read the current network type and
 * subscribe; release clears listeners and video settings, unsubscribes and drops the singleton, so
 * the next getInstance builds a fresh one.
 */
package com.netease.nrtc.utility.config;

import android.content.Context;
import android.util.SparseArray;

import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.nrtc.utility.network.NetworkStateObserver;
import com.netease.nrtc.utility.network.NetworkStateObserver.NetworkListener;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.util.HashSet;
import java.util.Set;

public class MediaController
        implements NetworkListener {

    private static MediaController instance;
    private volatile int networkType;
    /**
     * 0 means no remote type has been set, and effectiveNetworkType then ignores it.
     */
    private volatile int remoteNetworkType = 0;
    /**
     * A set, so a listener added twice is still notified once per change.
     */
    private Set<ChannelListener> listeners = new HashSet<>();
    private final Object listenersLock = new Object();
    private final Object configLock = new Object();
    private MediaConfig mediaConfig = new MediaConfig();
    /**
     * Keyed by video type; entries are created on first access by getVideoConfig.
     */
    private SparseArray<VideoSettings> videoConfigs = new SparseArray<>();

    private MediaController() {
    }

    /**
     * Checks again under the class lock so concurrent first calls create only one instance.
     */
    public static MediaController getInstance() {
        if(instance == null) {
            synchronized (MediaController.class) {
                if(instance == null) {
                    instance = new MediaController();
                }
            }
        }

        return instance;
    }

    /**
     * Flags say what changed; type is the video type for a resolution change and -1 otherwise, and
     * callbacks run on the caller's thread while listenersLock is held.
     */
    private void notifyChange(boolean bNetworkType, boolean bAudioChange, boolean bVideoChange, int type) {
        Trace.i("Controller", "notifyChange [network:" + bNetworkType + ", audio:" + bAudioChange + ", video:" + bVideoChange + ", type : " + type + "]");
        synchronized (this.listenersLock) {
            for (ChannelListener listener : this.listeners) {
                listener.onNetworkChanged(bNetworkType, bAudioChange, bVideoChange, type);
            }
        }
    }

    /**
     * Notifies every time, even when the effective type is unchanged.
     */
    private void applyNetworkType() {
        int effectiveNetwokType = effectiveNetworkType(this.networkType);
        this.mediaConfig.setNetworkType(effectiveNetwokType);
        this.notifyChange(true, false, false, -1);
    }

    /**
     * Creates default settings on first use, so getters never return null and reading a type also
     * creates its entry.
     */
    private VideoSettings getVideoConfig(int type) {
        synchronized (this.configLock) {
            VideoSettings videoSetting = this.videoConfigs.get(type);
            if (videoSetting == null) {
                videoSetting = new VideoSettings();
                this.videoConfigs.put(type, videoSetting);
            }

            return videoSetting;
        }
    }

    /**
     * Takes the larger of the local and remote types once a remote one is set: local 2 with remote
     * 4 gives 4, and remote 0 leaves 2.
     */
    private int effectiveNetworkType(int type) {
        if (remoteNetworkType != 0)
            type = Math.max(this.remoteNetworkType, type);
        return type;
    }

    public void setRemoteNetworkType(int networkType) {
        Trace.i("Controller", "update remote network type:" + String.valueOf(networkType));
        this.remoteNetworkType = networkType;
        this.applyNetworkType();
    }

    public void setVideoFrameRate(int videoFrameRate, int type) {
        Trace.i("Controller", "update video frame rate:" + videoFrameRate + " , type :" + type);
        // Frame-rate changes notify no listener.
        VideoSettings setting = this.getVideoConfig(type);
        setting.setFrameRate(videoFrameRate);
    }

    public void setVideoResolution(int width, int height, int type) {
        Trace.i("Controller", "update video resolution:" + width + "x" + height + " , type :" + type);
        VideoSettings videoSetting = this.getVideoConfig(type);
        // getSize builds a new Size, so oldSize keeps the previous values after setSize.
        Size oldSize = videoSetting.getSize();
        // setSize throws through Checker when width * height is not positive, before anything is
        // stored or notified.
        videoSetting.setSize(width, height);
        // Listeners hear about resolution only when it actually changes.
        if (oldSize.getWidth() != width || oldSize.getHeight() != height) {
            this.notifyChange(false, false, true, type);
        }

    }

    public void setVideoProfile(int width, int height, int videoFrameRate, int type) {
        Trace.i("Controller", "update video profile:" + width + "x" + height + "@" + videoFrameRate + " , type :" + type);
        // Frame rate is stored first, so it stays updated even if the resolution check then
        // throws.
        this.setVideoFrameRate(videoFrameRate, type);
        this.setVideoResolution(width, height, type);
    }

    public void init(Context context) {
        int networkType = NetworkInfo2.getNetworkType(context);
        this.networkType = networkType;
        // Stores the raw local type without merging the remote one and without notifying.
        this.mediaConfig.setNetworkType(this.networkType);
        NetworkStateObserver.getInstance().addListener(this);
    }

    public void updateListener(ChannelListener channelListener, boolean bAdd) {
        synchronized (this.listenersLock) {
            if (bAdd) {
                this.listeners.add(channelListener);
            } else {
                this.listeners.remove(channelListener);
            }
        }

    }

    public void setAudioCodecMode(boolean fullBand, boolean music) {
        Trace.i("Controller", "update audio codec mode, fullBand:" + fullBand + ", music:" + music);
        this.mediaConfig.setAudioCodecMode(fullBand, music);
        this.notifyChange(false, true, false, -1);
    }

    public void release() {
        synchronized (this.listenersLock) {
            this.listeners.clear();
        }

        synchronized (this.configLock) {
            this.videoConfigs.clear();
        }

        NetworkStateObserver.getInstance().removeListener(this);
        // Dropping the instance makes the next getInstance return a new controller that needs init
        // again.
        instance = null;
    }

    @Override
    public void onNetworkTypeChanged(int type) {
        this.networkType = type;
        this.applyNetworkType();
    }

    public MediaConfigSnapshot getAudioParams() {
        // Copies the three fields into a snapshot without taking a lock.
        return new MediaConfigSnapshot(this.mediaConfig.fullBand, this.mediaConfig.music, this.mediaConfig.networkType);
    }

    public void setVideoDefaultBitrate(int videoDefaultBitrate, int type) {
        Trace.i("Controller", "update video default bitrate:" + videoDefaultBitrate + "bps , type :" + type);
        VideoSettings setting = this.getVideoConfig(type);
        // Bitrate is stored without a range check and without notifying.
        setting.setBitrate(videoDefaultBitrate);
    }

    /**
     * Returns 0x0 until a resolution has been set for this type.
     */
    public Size getVideoResolution(int type) {
        VideoSettings setting = this.getVideoConfig(type);
        return setting.getSize();
    }

    public int getVideoDefaultBitrate(int type) {
        VideoSettings setting = this.getVideoConfig(type);
        return setting.getBitrate();
    }

    public interface ChannelListener {
        void onNetworkChanged(boolean networkChanged, boolean audioChanged, boolean videoChanged, int type);
    }
}
