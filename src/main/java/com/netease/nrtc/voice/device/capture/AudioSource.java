/*
 * Captures 16-bit PCM from the microphone through AudioRecord and hands it to a data callback in
 * 10 ms chunks. startRecording builds the recorder in initRecording, starts it, then launches
 * CaptureThread, which loops on blocking reads and forwards each full chunk. stopRecording signals
 * that thread, joins it, then releases the effects and the recorder. The listener hears about
 * starting, started, stopped, errors and freezes. A UI-thread watchdog shares readCounter with the
 * capture thread: each delivered chunk bumps the counter, and a counter that stays at zero for too
 * long is reported as a freeze.
 */
package com.netease.nrtc.voice.device.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.os.SystemClock;

import com.netease.nrtc.voice.device.AudioDevice;
import com.netease.nrtc.voice.device.AudioDeviceHelper;
import com.netease.nrtc.voice.device.AudioProcessingConfig;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * 使用 RtcAudioRecorder 采集音频
 **/
public class AudioSource extends AudioDevice {

    private Context context;
    private final AudioDataCallback dataCallback;
    private final RecorderListener listener;
    private CaptureThread captureThread;
    /**
     * Non-null from a successful initRecording until releaseRecord; startRecording reads a
     * non-null value as "already running".
     */
    private AudioRecord audioRecord;
    /**
     * Every use checks this for null; it is released both in stopRecording and when starting
     * fails.
     */
    private AudioEffects effects;
    private AudioRouting.OnRoutingChangedListener routingListener;
    /**
     * One 10 ms chunk, reused by every read; the callback receives this same array, so its
     * contents are overwritten by the next read.
     */
    private byte[] buffer;
    /**
     * Same length as buffer and all zeros; copied over buffer while the microphone is muted.
     */
    private byte[] silenceBuffer;

    public AudioSource(Context context, AudioDataCallback callback, RecorderListener listener) {
        Trace.i("AudioSource", "Audio source use RtcAudioRecorder");
        this.context = context;
        this.dataCallback = callback;
        this.listener = listener;
        this.effects = AudioEffects.create();
    }

    /**
     * Only a count of exactly 1 gives mono; any other value, including 0 or 3, maps to stereo.
     */
    private int channelConfig(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

    @SuppressLint("NewApi")
    private void createAudioRecord(int source, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        // Uses the builder on Android 6.0 and later and the legacy constructor below that;
        // initRecording catches the IllegalArgumentException or UnsupportedOperationException that
        // either path can throw.
        if (Compatibility.runningOnMarshmallowOrHigher()) {
            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
        } else {
            audioRecord = new AudioRecord(source, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
        }
    }

    /**
     * The init, start and run-time error reporters differ only in their log prefix; all three log,
     * report a device error and pass the message to onRecordError.
     */
    private void reportInitError(String message) {
        Trace.e("AudioSource", -99998L, "Init recording error: " + message);
        AudioDeviceHelper.reportError("AudioSource");
        if (listener != null) {
            listener.onRecordError(message);
        }
    }

    /**
     * Returns the number of frames in one 10 ms chunk, or -1 on failure; startRecording treats any
     * value up to 0 as failure, so a sample rate below 100 (which gives 0 frames) also fails.
     */
    @SuppressLint("NewApi")
    private int initRecording(int source, int sampleRate, int channels) {
        Trace.i("AudioSource", -99998L, "init (audioSource=" + source + ", sampleRate=" + sampleRate + ", channels=" + channels + ")");
        // No buffers are allocated and no recorder is created without the record-audio permission.
        if (!SystemPermissionUtils.checkAudioPermission(this.context)) {
            Trace.e("AudioSource", -99998L, "init err , No audio record permission!!");
            return -1;
        }
        if (audioRecord != null) {
            releaseRecord();
            Trace.w("AudioSource", -99998L, "InitRecording called twice without StopRecording()");
        }
        // Two bytes per 16-bit sample times the channel count; at 48000 Hz stereo, 4 bytes × 480
        // frames gives a 1920-byte chunk.
        int bytesPerFrame = channels << 1;
        int framesPerBuffer = sampleRate / 100;
        int byteBufferSize = bytesPerFrame * framesPerBuffer;
        buffer = new byte[byteBufferSize];
        // The direct buffer is only used for its capacity, which equals byteBufferSize.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(byteBufferSize);
        Trace.d("AudioSource", -99998L, "byteBuffer.capacity: " + byteBuffer.capacity());
        silenceBuffer = new byte[byteBuffer.capacity()];
        Arrays.fill(silenceBuffer, (byte) 0);
        // Get the minimum buffer size required for the successful creation of
        // an AudioRecord object, in byte units.
        // Note that this size doesn't guarantee a smooth recording under load.
        int channelConfig = channelConfig(channels);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Either error code means the platform rejected this rate and channel combination, so no
        // recorder is attempted.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Trace.e("AudioSource", -99998L, "AudioRecord get mini buffer failed: " + minBufferSize);
            return -1;
        }
        Trace.d("AudioSource", -99998L, "AudioRecord default mini buffer: " + minBufferSize);
        // Use a largest buffer size than the minimum required buffer size
        int bufferSizeInBytes = Math.max(2 * minBufferSize, byteBufferSize);
        Trace.d("AudioSource", -99998L, "bufferSizeInBytes: " + bufferSizeInBytes);
        // Create an AudioRecord object.
        try {
            createAudioRecord(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            releaseRecord();
            Trace.e("AudioSource", -99998L, e.getMessage());
            return -1;
        }
        // A constructed AudioRecord can still be uninitialized, for example when the device is
        // busy; such an instance is released rather than kept.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Trace.e("AudioSource", -99998L, "Failed to create a new AudioRecord instance");
            releaseRecord();
            return -1;
        }
        // Routing callbacks need Android 7.0; releaseRecord removes the listener under its Android
        // 6.0 check, which covers every case where one was added.
        if (Compatibility.runningOnNougatOrHigher()) {
            routingListener = new RoutingChangeListener("AudioSource");
            audioRecord.addOnRoutingChangedListener(routingListener, null);
        }
        // The platform AEC, AGC and noise-suppression flags are set before enable, which attaches
        // the effects to this recorder's audio session id.
        if (effects != null) {
            effects.setPlatformAec(AudioProcessingConfig.canUseHardwareAec());
            effects.setPlatformAgc(AudioProcessingConfig.canUseHardwareAgc());
            effects.setPlatformNs(AudioProcessingConfig.canUseHardwareNs());
            effects.enable(audioRecord.getAudioSessionId());
        }
        logSessionInfo();
        logBufferSize();
        // Return the number of samples that will be written each time the audio thread runs
        return framesPerBuffer;
    }

    private void reportStartError(String message) {
        Trace.e("AudioSource", -99998L, "Start recording error: " + message);
        AudioDeviceHelper.reportError("AudioSource");
        if (listener != null) {
            listener.onRecordError(message);
        }
    }

    private void reportRecordError(String error) {
        Trace.e("AudioSource", -99998L, "Run-time recording error: " + error);
        AudioDeviceHelper.reportError("AudioSource");
        if (listener != null) {
            listener.onRecordError(error);
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once audioRecord is null. It detaches the routing
     * listener before release and clears the field so a later startRecording can build a new
     * recorder.
     */
    @SuppressLint("NewApi")
    private void releaseRecord() {
        if (audioRecord != null) {
            if (Compatibility.runningOnMarshmallowOrHigher() && routingListener != null) {
                audioRecord.removeOnRoutingChangedListener(routingListener);
                routingListener = null;
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Called by CaptureFreezeWatchdog on the UI thread; unlike the other reporters it notifies
     * onRecordFrozen.
     */
    final void reportRuntimeError(String message) {
        Trace.e("AudioSource", -99998L, "Run-time recording error: " + message);
        AudioDeviceHelper.reportError("AudioSource");
        if (listener != null) {
            listener.onRecordFrozen(message);
        }
    }

    private void logSessionInfo() {
        Trace.i("AudioSource", -99998L, "Session ID: " + audioRecord.getAudioSessionId() + ", channels: " + audioRecord.getChannelCount() + ", sample rate: " + audioRecord.getSampleRate());
    }

    @SuppressLint("NewApi")
    private void logBufferSize() {
        // Any IllegalStateException from the frame-size query is only printed, so a logging
        // failure cannot fail initialization.
        try {
            if (Compatibility.runningOnMarshmallowOrHigher()) {
                Trace.i("AudioSource", -99998L, "Buffer size in frames: " + audioRecord.getBufferSizeInFrames());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * This source only captures from the microphone; pushed data is refused with -700.
     */
    @Override
    public int write(byte[] data, int offset, int sampleRate, int channels, int sampleSize, boolean sync) {
        // Not supported by this recorder
        return -700;
    }

    @Override
    public void stopRecording() {
        Trace.i("AudioSource", -99998L, "stopRecording");
        // The watchdog is cancelled first so it cannot report a freeze while capture is being torn
        // down.
        ThreadUtils.getUiThreadHandler().removeCallbacks(freezeWatchdog);
        if (captureThread != null) {
            // stopCapture only clears the flag; the thread leaves after its current blocking read
            // and calls audioRecord.stop itself. The join waits up to 500 ms so that happens
            // before the record is released; on a timeout the error is reported and teardown
            // continues anyway.
            captureThread.stopCapture();
            if (!ThreadUtils.joinUninterruptibly(this.captureThread, 500L)) {
                Trace.e("AudioSource", "Join of AudioRecordJavaThread timed out");
                AudioDeviceHelper.reportError("AudioSource");
            }
            captureThread = null;
        }
        Trace.i("AudioSource", -99998L, "stop audioThread done");
        if (this.effects != null) {
            this.effects.release();
        }
        Trace.i("AudioSource", -99998L, "stop hardwareEffects done");
        releaseRecord();
        Trace.i("AudioSource", -99998L, "stop release audio resources done");
        if (listener != null) {
            listener.onRecordStopped();
        }
    }

    @Override
    public boolean startRecording(int source, int sampleRate, int channels) {
        Trace.i("AudioSource", -99998L, "startRecording");
        // While a recorder exists the call succeeds without re-initializing, and the new source,
        // rate and channel arguments are ignored.
        if (audioRecord != null) {
            Trace.e("AudioSource", "audio recorder is already running");
            return true;
        }
        // A leftover thread is only told to stop, not joined, before a new one is created.
        if (captureThread != null) {
            captureThread.stopCapture();
            Trace.e("AudioSource", "audio thread is already running");
        }
        if (listener != null) {
            listener.onRecordStarting();
        }
        if (initRecording(source, sampleRate, channels) <= 0) {
            reportInitError("init audio recorder error");
            return false;
        }
        // If the start fails, the effects and the recorder are undone here, so a later
        // startRecording begins from a clean state.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Trace.e("AudioSource", -99998L, "AudioRecord.startRecording failed: " + e.getMessage());
            reportStartError("start audio recorder error");
            if (this.effects != null) {
                this.effects.release();
            }
            releaseRecord();
            return false;
        }
        // startRecording can return without throwing yet leave the recorder stopped, so the state
        // is checked explicitly.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Trace.e("AudioSource", "audio recoding state error");
            reportStartError("audio recoding state error");
            if (this.effects != null) {
                this.effects.release();
            }
            releaseRecord();
            return false;
        }
        // The thread is launched only after the recorder is confirmed to be recording.
        this.captureThread = new CaptureThread("nrtc_audio_source");
        captureThread.start();
        if (listener != null) {
            listener.onRecordStarted();
        }
        // The first freeze check runs 2000 ms after start; the watchdog then reschedules itself.
        ThreadUtils.runOnUiThreadDelay(freezeWatchdog, 2000L);
        return true;
    }

    class CaptureThread extends Thread {
        /**
         * Written by stopCapture on the caller's thread and on a read error; volatile so the loop
         * sees the change on its next check.
         */
        private volatile boolean running = true;

        CaptureThread(String name) {
            super(name);
        }

        void stopCapture() {
            Trace.i("AudioSource", -99998L, "stop audio capture thread!");
            this.running = false;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.i("AudioSource", -99998L, "run audio capture thread " + ThreadUtils.getThreadInfo());
            // Takes a local copy so that releaseRecord clearing the field cannot null the recorder
            // midway through the loop.
            AudioRecord audioRecord = AudioSource.this.audioRecord;
            if (audioRecord == null) {
                Trace.e("AudioSource", -99998L, "final audioRecord is null.");
                reportRecordError("audio record is null");
                return;
            }
            // Guards against a stop or release that happened between startRecording and this
            // thread running.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Trace.e("AudioSource", -99998L, " audio record thread exit, audio recording state error!");
                reportRecordError("audio record state error");
                return;
            }
            if (Compatibility.runningOnMarshmallowOrHigher()) {
                AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
                if (routedDevice != null) {
                    Trace.i("AudioSource", -99998L, "Routed device: " + AudioDeviceHelper.deviceInfoToString(routedDevice));
                }
            }
            if (Compatibility.runningOnPieOrHigher()) {
                try {
                    List<MicrophoneInfo> infoList = audioRecord.getActiveMicrophones();
                    Trace.i("AudioSource", "Active Microphone: ");
                    for (MicrophoneInfo info : infoList) {
                        Trace.i("AudioSource", "  " + AudioDeviceHelper.describeMicrophone(info));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            while (running) {
                int byteRead = audioRecord.read(buffer, 0, buffer.length);
                // A chunk read after stop was requested is discarded rather than delivered.
                if (!running) {
                    break;
                }
                // Only complete 10 ms chunks are delivered. Short reads and error codes other than
                // ERROR_INVALID_OPERATION are skipped, and the loop reads again.
                if (byteRead == buffer.length) {
                    long nowMillis = SystemClock.elapsedRealtime();
                    // While muted, real capture continues, so the consumer still gets steady 10 ms
                    // frames and the watchdog still sees progress; only the contents become
                    // silence.
                    if (microphoneMuted) {
                        System.arraycopy(silenceBuffer, 0, buffer, 0, buffer.length);
                    }
                    if (AudioSource.this.dataCallback != null) {
                        // The timestamp is taken after the read returns. Rate and channel count
                        // are queried from the recorder for each chunk.
                        AudioSource.this.dataCallback.onAudioData(buffer, byteRead, audioRecord.getSampleRate(), audioRecord.getChannelCount(), nowMillis);
                    }
                    // Each delivered chunk feeds the freeze watchdog, which takes and resets this
                    // count every 2000 ms.
                    readCounter.increment();
                } else if (byteRead == AudioRecord.ERROR_INVALID_OPERATION) {
                    running = false;
                    reportRecordError("audio record read data error");
                }
            }
            // The recorder is stopped from this thread on exit; any failure is only logged,
            // because releaseRecord follows in stopRecording.
            try {
                audioRecord.stop();
            } catch (Exception e) {
                Trace.e("AudioSource", -99998L, "AudioRecord.stop failed: " + e.getMessage());
            }
        }
    }

    CaptureCounter readCounter = new CaptureCounter();
    private final Runnable freezeWatchdog = new CaptureFreezeWatchdog(this);

    /**
     * Counts chunks between watchdog checks; takeCount returns the count since the previous take
     * and resets it to zero.
     */
    static class CaptureCounter {
        private int count = 0;

        private CaptureCounter() {}

        void increment() {
            this.count++;
        }

        int takeCount() {
            int tmp = this.count;
            this.count = 0;
            return tmp;
        }
    }
}
