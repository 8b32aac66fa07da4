package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.audio.AudioFrame;

public interface AudioEventListener {
    void onAudioEvent(int event, String error);
    void onAudioEffectPlayEvent(int event, int tag);
    void onAudioMixingEvent(int state);
    void onAudioEffectPreloadEvent(int peer, int realtime);
    void onReportSpeaker(int protocol, long[] remote, int[] local, int channelIndex);
    boolean onAudioFrameFilter(AudioFrame frame);
    /**
     * Read the state through getCurrentMs and getDurationMs, which return 0 while position or
     * duration is unknown.
     */
    void onAudioMixingProgress(AudioMixing state);
}
