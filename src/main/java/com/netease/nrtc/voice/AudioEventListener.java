/*
 * Callback interface for audio notifications: messages, events, state and status changes, channel
 * info, playback frames, mixing progress, and device module initialization results.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.audio.AudioFrame;

public interface AudioEventListener {
    void onAudioMessage(int event, String error);
    void onAudioEvent(int event, int tag);
    void onAudioStateChanged(int state);
    void onAudioStatus(int peer, int realtime);
    void onChannelInfo(int protocol, long[] remote, int[] local, int channelIndex);
    boolean onPlaybackFrame(AudioFrame frame);
    void onMixingUpdated(AudioMixing state);
    void onDeviceModuleInitializeResult(boolean initialized);
}
