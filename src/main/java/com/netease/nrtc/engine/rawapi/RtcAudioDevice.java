/*
 * Numbers the audio routes 0 to 5, used as selectAudioDevice's type.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAudioDevice {
    int SPEAKER_PHONE = 0;
    int WIRED_HEADSET = 1;
    int EARPIECE = 2;
    int BLUETOOTH_HEADSET = 3;
    int WIRED_SPEAKER = 4;
    int BLUETOOTH_SPEAKER = 5;
}
