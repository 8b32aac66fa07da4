/*
 * Plays PCM audio pulled from native code through an Android AudioTrack. initPlayout allocates a
 * direct buffer holding 10 ms, passes its address to native code and creates the track.
 * startPlayout starts the track and a PlayoutThread, which loops: it asks native code to fill the
 * buffer, then writes the buffer to the track. stopPlayout ends that thread and releases the
 * track. Calls must run in the order init, start, stop. Asserts check that a track exists and no
 * thread runs on start, and that a thread exists on stop. Every failure is logged and reported
 * through AudioDeviceHelper.reportError.
 */
package com.netease.nrtc.voice.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Process;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.voice.device.capture.RoutingChangeListener;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.nio.ByteBuffer;

@Keep
public class RtcAudioTrack {
    private static final String TAG = "AudioSink";
    /**
     * Native handle that is passed back on every native call; this class never interprets it.
     */
    private final long nativeContext;
    /**
     * Shared by native code, which fills it, and the playout thread, which writes it to the track.
     * Its capacity is one 10 ms chunk.
     */
    private ByteBuffer directBuffer;
    private AudioTrack audioTrack = null;
    private AudioRouting.OnRoutingChangedListener routingListener;

    private PlayoutThread playoutThread = null;

    @Keep
    RtcAudioTrack(long ctx) {
        Trace.i(TAG, -99998, "Audio sink use RtcAudioTrack");
        nativeContext = ctx;
    }

    @Keep
    private boolean initPlayout(int streamType, int sampleRate, int channels) {
        Trace.i(TAG, -99998, "RtcAudioTrack(streamType = " + streamType + ", "
                + "sampleRate=" + sampleRate + ", " + "channels=" + channels + ")");
        boolean feature = SystemPermissionUtils.hasAudioOutputFeature(EngineConfig2.appContext);
        if (!feature) {
            Trace.w(TAG, -99998, "No audio output feature!!!! ");
        }
        // 10 ms of 16-bit PCM
        directBuffer = ByteBuffer.allocateDirect(channels * 2 * (sampleRate / 100));
        Trace.d(TAG, -99998, "byteBuffer.capacity: " + directBuffer.capacity());
        // Native code must know the buffer address before the playout thread calls
        // nativeGetPlayoutData. For example, 48000 Hz stereo gives 2 × 2 × 480 = 1920 bytes.
        nativeCacheDirectBufferAddress(directBuffer, nativeContext);
        final int channelConfig = channelConfigFor(channels);
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Trace.d(TAG,-99998, "AudioTrack.getMinBufferSize: " + minBufferSize);

        // The track buffer must hold at least one 10 ms chunk; in the 1920-byte example,
        // minBufferSize must be 1920 or more. A negative error code from getMinBufferSize also
        // fails this check.
        if (minBufferSize < directBuffer.capacity()) {
            reportInitError("AudioTrack.getMinBufferSize returns an invalid value!!");
            return false;
        }

        // Only one track per instance is allowed. A second initPlayout without stopPlayout in
        // between fails here.
        if (audioTrack != null) {
            reportInitError("Conflict with existing AudioTrack!!");
            return false;
        }

        try {
            audioTrack = new AudioTrack(streamType, sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            reportInitError(e.getMessage());
            // Releasing the track clears the field, so a later initPlayout is not blocked by the
            // conflict check.
            releaseAudioResources();
            return false;
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            reportInitError("Init audio track failed!!");
            releaseAudioResources();
            return false;
        }
        // The routing listener is only attached on Nougat or newer; releaseAudioResources detaches
        // it.
        if (Compatibility.runningOnNougatOrHigher()) {
            routingListener = new RoutingChangeListener("AudioSink");
            audioTrack.addOnRoutingChangedListener(routingListener, null);
        }
        logAudioTrackInfo();
        logBufferInfo();
        return true;
    }

    @Keep
    private boolean startPlayout() {
        Trace.d(TAG,-99998, "startPlayout");

        Checker.assertTrue(audioTrack != null);
        Checker.assertTrue(playoutThread == null);

        try {
            // On failure the track is released, so the caller must run initPlayout again before
            // another start.
            audioTrack.play();
        } catch (IllegalStateException e) {
            reportStartError("AudioTrack.play failed: " + e.getMessage());
            releaseAudioResources();
            return false;
        }
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            reportStartError("AudioTrack.play failed - incorrect state :"
                    + audioTrack.getPlayState());
            releaseAudioResources();
            return false;
        }

        playoutThread = new PlayoutThread("nrtc_audio_sink");
        playoutThread.start();

        return true;
    }

    @Keep
    private boolean stopPlayout() {
        Trace.d(TAG, -99998, "stopPlayout");

        // Underruns are logged while the track still exists. stopThread blocks until run has
        // stopped and flushed the track, and only then is the track released, so the thread never
        // touches a released track.
        Checker.assertTrue(playoutThread != null);
        logUnderrunCount();
        playoutThread.stopThread();

        playoutThread = null;
        releaseAudioResources();
        return true;
    }

    private native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer, long nativeContext);
    private native void nativeGetPlayoutData(int bytes, long nativeContext);


    class PlayoutThread extends Thread {
        /**
         * Volatile so that the false written by stopThread on another thread is seen by the loop
         * in run.
         */
        private volatile boolean running = true;

        PlayoutThread(String name) {
            super(name);
        }

        void stopThread() {
            running = false;
            // Interrupts are swallowed and join is retried, so the caller always waits until the
            // thread has ended.
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

        @TargetApi(21)
        private int writeAudio(AudioTrack track,ByteBuffer buffer, int length) {
            return track.write(buffer, length, AudioTrack.WRITE_BLOCKING);
        }

        private int writeAudioLegacy(AudioTrack track,ByteBuffer buffer, int length) {
            return track.write(buffer.array(), buffer.arrayOffset(), length);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.i(TAG, -99998, "audio track thread run");

            if (Compatibility.runningOnMarshmallowOrHigher()) {
                AudioDeviceInfo routedDevice = audioTrack.getRoutedDevice();
                if (routedDevice != null) {
                    Trace.i(TAG, -99998, "Routed device: " + AudioDeviceHelper.deviceInfoToString(routedDevice));
                }
            }

            int toWrite = 0;
            // The chunk size is fixed at the buffer capacity, so every round requests and writes
            // exactly 10 ms.
            int captureSize = directBuffer.capacity();

            while (running) {
                nativeGetPlayoutData(captureSize, nativeContext);
                // Holds only if the buffer position is back at 0, which the rewind at the end of
                // each round ensures.
                Checker.assertTrue(captureSize <= directBuffer.remaining());
                if (Compatibility.runningOnLollipopOrHigher()) {
                    toWrite = writeAudio(audioTrack, directBuffer, captureSize);
                } else {
                    toWrite = writeAudioLegacy(audioTrack, directBuffer, captureSize);
                }

                // A short write is only logged, and the loop continues. A negative
                // error code stops playout and reports an error.
                if (toWrite != captureSize) {
                    Trace.e(TAG, -99998, "AudioTrack.write failed: " + toWrite);
                    if (toWrite < 0) {
                        running = false;
                        reportPlayError("AudioTrack.write failed: " + toWrite);
                    }
                }

                // Writing from the ByteBuffer advances its position. Without this rewind, the next
                // round's assertion would fail and the write would have nothing left to send.
                directBuffer.rewind();
            }

            try {
                // Runs on the playout thread once the loop exits. The exit happens after
                // stopThread or after a negative write result.
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Trace.e(TAG,"AudioTrack.stop failed: " + e.getMessage());
            }

            Checker.assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
            // Discards any data still queued in the track before it is released.
            audioTrack.flush();
        }

    }

    private void logAudioTrackInfo() {
        Trace.i(TAG, "AudioTrack: "
                + "session ID: " + audioTrack.getAudioSessionId() + ", "
                + "channels: " + audioTrack.getChannelCount() + ", "
                + "sample rate: " + audioTrack.getSampleRate() + ", "
                + "max gain: " + AudioTrack.getMaxVolume());
    }

    @SuppressLint("NewApi")
    private void logBufferInfo() {
        if (Compatibility.runningOnMarshmallowOrHigher()) {
            Trace.i(TAG, "AudioTrack: "
                    + "buffer size in frames: " + audioTrack.getBufferSizeInFrames());
        }
        if (Compatibility.runningOnNougatOrHigher()) {
            Trace.i(TAG,"AudioTrack: "
                    + "buffer capacity in frames: " + audioTrack.getBufferCapacityInFrames());
        }
    }

    @SuppressLint("NewApi")
    private void logUnderrunCount() {
        if (Compatibility.runningOnNougatOrHigher()) {
            Trace.i(TAG, "Underrun count: " + audioTrack.getUnderrunCount());
        }
    }

    private int channelConfigFor(int channels) {
        // Any count other than 1 is treated as stereo.
        return (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
    }

    private void reportInitError(String errorMessage) {
        Trace.e(TAG, -99998, "Init error: " + errorMessage);
        AudioDeviceHelper.reportError(TAG);
    }

    private void reportStartError(String errorMessage) {
        Trace.e(TAG, -99998, "Start error: " + errorMessage);
        AudioDeviceHelper.reportError(TAG);
    }

    private void reportPlayError(String errorMessage) {
        Trace.e(TAG, -99998, "Play error: " + errorMessage);
        AudioDeviceHelper.reportError(TAG);
    }

    /**
     * The null checks make repeated calls do nothing. The listener is removed before release,
     * while the track is still valid.
     */
    private void releaseAudioResources() {
        Trace.d(TAG, "releaseAudioResources");
        if (Compatibility.runningOnNougatOrHigher()) {
            if (routingListener != null && audioTrack != null) {
                audioTrack.removeOnRoutingChangedListener(routingListener);
                routingListener = null;
            }
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

}
