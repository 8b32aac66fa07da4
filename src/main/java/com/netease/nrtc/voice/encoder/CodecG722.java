/*
 * Builds G.722 configs with codec type 3: mono, 16000 Hz and bitrate 0, with frameSize in samples
 * per frame.
 */
package com.netease.nrtc.voice.encoder;

import com.netease.yunxin.base.trace.Trace;

class CodecG722 extends AudioConfig {
    /**
     * For example, 16000 * 30 / 1000 = 480 samples for a 30 ms frame.
     */
    private CodecG722(int samplerate, int ptime) {
        this.codecType = 3;
        this.sampleRate = samplerate;
        this.channelCount = 1;
        this.bitrate = 0;
        this.frameSize = (short) (sampleRate * ptime / 1000);
    }

    public static CodecG722 createCodec30ms() {
        Trace.i("CodecG722Inst", "create codec 30ms");
        return new CodecG722(16000, 30);
    }

    /**
     * Multiples of 10 within 10..120 ms are used as given, so 20 ms gives 320 samples. Otherwise
     * 25 becomes 30 ms and 50 becomes 60 ms.
     */
    public static CodecG722 createWithFrameSize(int ptime) {
        Trace.i("CodecG722Inst", "create codec with fixed size " + ptime + "ms");
        if (ptime % 10 == 0 && ptime > 0 && ptime <= 120) {
            return new CodecG722(16000, ptime);
        } else if (ptime <= 40) {
            return createCodec30ms();
        } else {
            return createCodec60ms();
        }
    }

    public static CodecG722 createCodec60ms() {
        Trace.i("CodecG722Inst", "create codec 60ms");
        return new CodecG722(16000, 60);
    }
}
