/*
 * Builds G.711 configs with codec type 2: mono, 8000 Hz and bitrate 0, where frameSize is the
 * number of samples in one frame of ptime milliseconds.
 */
package com.netease.nrtc.voice.encoder;

import com.netease.yunxin.base.trace.Trace;

class CodecG711 extends AudioConfig {
    /**
     * frameSize = sampleRate * ptime / 1000, stored as a short; for example 8000 * 60 / 1000 =
     * 480.
     */
    private CodecG711(int samplerate, int ptime) {
        this.codecType = 2;
        this.sampleRate = samplerate;
        this.channelCount = 1;
        this.bitrate = 0;
        this.frameSize = (short) (sampleRate * ptime / 1000);
    }

    public static CodecG711 createCodec30ms() {
        Trace.i("CodecG711Inst", "create codec 30ms");
        return new CodecG711(8000, 30);
    }

    public static CodecG711 createWithFrameSize(int ptime) {
        Trace.i("CodecG711Inst", "create codec with fixed size " + ptime + "ms");
        // A multiple of 10 within 10..120 ms is built at 8000 Hz, so 20 ms gives 160 samples,
        // like the 30 and 60 ms fallbacks.
        if (ptime % 10 == 0 && ptime > 0 && ptime <= 120) {
            return new CodecG711(8000, ptime);
        } else if (ptime <= 40) {
            return createCodec30ms();
        } else {
            return createCodec60ms();
        }
    }

    public static CodecG711 createCodec60ms() {
        Trace.i("CodecG711Inst", "create codec 60ms");
        return new CodecG711(8000, 60);
    }
}
