/*
 * Builds iLBC configs with codec type 5: mono, 8000 Hz and bitrate 0, and only ever with 30 or 60
 * ms frames.
 */
package com.netease.nrtc.voice.encoder;

import com.netease.yunxin.base.trace.Trace;

class CodecIlbc extends AudioConfig {
    private  CodecIlbc(int samplerate, int ptime) {
        this.codecType = 5;
        this.sampleRate = samplerate;
        this.channelCount = 1;
        this.bitrate = 0;
        this.frameSize = (short) (sampleRate * ptime / 1000);
    }

    public static CodecIlbc createCodec30ms() {
        Trace.i("CodecILBCInst", "create codec 30ms");
        return new CodecIlbc(8000, 30);
    }

    /**
     * Any ptime of 40 or less gives a 30 ms frame of 240 samples, and anything larger gives 60 ms
     * with 480 samples. For example, 20 becomes 30 ms.
     */
    public static CodecIlbc createWithFrameSize(int ptime) {
        if (ptime <= 40) {
            return createCodec30ms();
        } else {
            return createCodec60ms();
        }
    }

    public static CodecIlbc createCodec60ms() {
        Trace.i("CodecILBCInst", "create codec 60ms");
        return new CodecIlbc(8000, 60);
    }
}
