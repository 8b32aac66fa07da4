package com.netease.nrtc.engine.rawapi;

/**
 * Hex bit values 4 and 8, passed as recType to startAudioRecording.
 */
public interface RtcAudioRecordType {

    /**
     * wav 格式录音
     */
    int REC_TYPE_AUDIO_WAV = 0x4;
    /**
     * aac 格式录音
     */
    int REC_TYPE_AUDIO_AAC = 0x8;

}
