/*
 * Decodes one audio file into an AudioEffectModel on whatever thread runs it, then reports a
 * result code through PreloadCallback. run opens the file and rejects it if it is longer than 10
 * seconds, has non-positive stream parameters or uses an unlisted sample rate. Otherwise it
 * decodes chunks until the decoder stops or cancel() is called. In every path finish releases the
 * decoder before invoking the callback.
 */
package com.netease.nrtc.voice.effect;

import com.netease.nrtc.voice.codec.AudioFileDecoder;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEffectPreloadTask implements Runnable {

    private int id;

    private String path;

    private AudioFileDecoder decoder;

    private PreloadCallback callback;

    /**
     * volatile because cancel() is called from another thread while run() keeps checking this flag
     * between chunks.
     */
    private volatile boolean canceled = false;

    private AudioEffectModel model;

    AudioEffectPreloadTask(int id, String path, PreloadCallback callback) {
        this.id = id;
        this.path = path;
        this.callback = callback;
        this.decoder = new AudioFileDecoder();
    }

    private void finish(int result) {
        decoder.release();
        if (callback != null) {
            callback.onPreloadFinished(this, result);
        }
    }

    private void createModel(int sampleRate, int channelCount, long durationUs) {
        model = new AudioEffectModel(sampleRate, channelCount, durationUs);
    }

    private boolean isUnsupportedSampleRate(int rate) {
        return rate != 8000 && rate != 16000 && rate != 32000 && rate != 44100 && rate != 48000;
    }

    /**
     * Output is appended in both branches, so the last frame produced by the call that ends
     * decoding is kept. The return value tells run whether to continue.
     */
    private boolean decodeChunk() {
        boolean decoding = decoder.decodeFrame();
        if (decoding) {
            if (decoder.isOutputReady()) {
                appendOutput();
            }
        } else {
            if (decoder.isOutputReady()) {
                appendOutput();
            }
        }
        return decoding;
    }

    /**
     * flip makes the bytes the decoder wrote the readable range before they are copied into the
     * model.
     */
    private void appendOutput() {
        ByteBuffer buffer = decoder.getOutputBuffer();
        ((Buffer) buffer).flip();
        model.append(buffer);
    }

    public int getId() {
        return id;
    }

    public AudioEffectModel getModel() {
        return model;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getPath() {
        return path;
    }

    public void cancel() {
        this.canceled = true;
    }

    // result codes: 3201 success, 3203 too long, 3204 error
    @Override
    public void run() {
        // A task canceled before it starts still goes through finish, so its decoder is released.
        if (canceled) {
            finish(3204);
            return;
        }
        boolean inited = this.decoder.initBlock(new File(path));
        if (!inited) {
            finish(3204);
            return;
        } else {
            int sampleRate = decoder.getSampleRate();
            int channelCount = decoder.getChannelCount();
            long durationUs = decoder.getDurationUs();
            // 10 * 1000 * 1000 us is 10 seconds.
            if (durationUs > 10 * 1000 * 1000) {
                Trace.i("PreloadAudioEffectTask", "preload audio too long , id = " + id + ", duration = " + durationUs + " ms");
                finish(3203);
                return;
            }
            if (sampleRate <= 0 || channelCount <= 0 || durationUs <= 0) {
                Trace.e("PreloadAudioEffectTask", "preload audio err , id = " + id + " , sampleRate = " + sampleRate + ", channelCount = " + channelCount + ", duration = " + durationUs);
                finish(3204);
                return;
            }
            boolean notSupportSampleRate = isUnsupportedSampleRate(sampleRate);
            if (notSupportSampleRate) {
                Trace.e("PreloadAudioEffectTask", "preload audio un support sample rate , id = " + id + " , sampleRate = " + sampleRate);
                finish(3204);
                return;
            }
            createModel(sampleRate, channelCount, durationUs);
            while (!canceled && decodeChunk()) {
            }
            // A loop ended by cancel() or by the decoder stopping short of end of stream reports
            // 3204.
            boolean endOfStream = decoder.isOutputEOF();
            finish(endOfStream ? 3201 : 3204);
        }
    }

    interface PreloadCallback {
        void onPreloadFinished(AudioEffectPreloadTask task, int result);
    }
}
