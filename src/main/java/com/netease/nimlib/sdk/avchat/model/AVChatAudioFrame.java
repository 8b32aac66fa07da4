package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.audio.AudioFrame;

import java.nio.ByteBuffer;

/**
 * The engine's audio frame as the audio filter sees it; the data is the engine's own, so a
 * filter changes it in place.
 */
public class AVChatAudioFrame {

    private final AudioFrame frame;

    public AVChatAudioFrame(AudioFrame frame) {
        this.frame = frame;
    }

    public ByteBuffer getData() {
        // This is the engine's own buffer, so writing to it changes the audio the engine goes on
        // to use.
        return frame.getData();
    }

    /**
     * Counted per channel. The frame holds this times getChannels samples; for example, 480 with 2
     * channels is 960.
     */
    public int getSamplesPerChannel() {
        return frame.getSamplesPerChannel();
    }

    public int getSamplesPerSec() {
        return frame.getSamplesPerSec();
    }

    public int getChannels() {
        return frame.getChannels();
    }
}
