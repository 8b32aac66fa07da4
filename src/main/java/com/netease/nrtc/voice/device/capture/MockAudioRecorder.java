/*
 * Plays the role of a recorder that is fed by the app instead of a microphone. write() queues
 * 16-bit PCM into a shared byte buffer under lock, and RecordThread drains it in 10 ms chunks at a
 * paced rate, passing each chunk to the data callback. Until enough audio is queued the thread
 * only idles; after that, a chunk with too little queued data goes out as silence. startRecording
 * resets the counters and allocates the buffer before starting the thread, and stopRecording joins
 * the thread and drops the buffer, after which writes fail. A UI-thread watchdog reads
 * freezeCounter, which only real, non-silent chunks advance.
 */
package com.netease.nrtc.voice.device.capture;

import android.os.SystemClock;

import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.device.AudioDevice;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Checker;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class MockAudioRecorder extends AudioDevice {

    private final AudioDataCallback dataCallback;
    AudioDevice.RecorderListener listener;
    private RecordThread recordThread;
    /**
     * Becomes true once more than two writes have queued over 60 ms in total, stays true until the
     * next initRecording, and gates reading in RecordThread.
     */
    private AtomicBoolean bufferReady = new AtomicBoolean(false);
    private int sampleRate;
    private int channels;

    private long writeCount = 0;
    private long waitCount = 0;
    private long droppedCount = 0;
    /**
     * Total duration of accepted writes; reads do not reduce it.
     */
    private long bufferedMs = 0;

    private long readCount = 0;
    private long emptyCount = 0;

    /**
     * Used as a linear queue: valid bytes are [readOffset, readOffset + bufferedBytes). Writes
     * append after them and compact to the front when space runs out. All access is under lock.
     */
    private byte[] buffer = null;
    private int readOffset = 0;
    private int bufferedBytes = 0;
    private final Object lock = new Object();

    /**
     * Grown when needed and never shrunk; the callback receives this same array on every chunk.
     */
    private byte[] readBuffer = null;

    public MockAudioRecorder(AudioDataCallback callback, RecorderListener listener) {
        this.dataCallback = callback;
        this.listener = listener;
    }

    private void logWriteStats() {
        Trace.i("MockAudioRecorder", "Write : " + writeCount + ", waited: " + waitCount + ", dropped: " + droppedCount + ",lengthMs:" + bufferedMs);
    }

    private void logReadStats() {
        Trace.i("MockAudioRecorder", "Read : " + readCount + ", empty: " + emptyCount);
    }

    @Override
    public int write(byte[] data, int offset, int sampleRate, int channels, int sampleSize, boolean sync) {
        Checker.checkArgument(ArrayUtils.contains(VoiceSettings.sampleRates, sampleRate), "audio sample rate illegality:" + sampleRate);
        Checker.checkArgument(ArrayUtils.contains(VoiceSettings.channelCounts, channels), "audio channel illegality:" + channels);
        Checker.checkArgument(sampleSize == 2, "need pcm 16");
        // offset is taken as the number of 16-bit samples to copy from the start of data; it is
        // set to 0 once they are queued, and a value still above 0 afterwards means failure.
        while (offset > 0) {
            synchronized (lock) {
                if (buffer == null) {
                    break;
                }
                // A new rate or channel count discards whatever is queued. The first write after
                // initRecording, which set both to 0, also takes this path and fixes the format.
                if (this.sampleRate != sampleRate || this.channels != channels) {
                    this.sampleRate = sampleRate;
                    this.channels = channels;
                    readOffset = 0;
                    bufferedBytes = 0;
                }
                int remain = buffer.length - bufferedBytes - readOffset;
                int dataByteLength = offset << 1;
                int bytesPerMSec = sampleRate * channels;
                // Duration in ms of this write; for example 480 samples at 48000 Hz mono gives 480
                // × 1000 / 48000 = 10 ms.
                int time = offset * 1000 / bytesPerMSec;
                // If the free tail is too small, queued bytes are moved to index 0 to reclaim the
                // space already consumed before readOffset.
                if (remain < dataByteLength) {
                    System.arraycopy(this.buffer, readOffset, buffer, 0, bufferedBytes);
                    readOffset = 0;
                }
                remain = buffer.length - bufferedBytes - readOffset;
                if (remain >= dataByteLength) {
                    System.arraycopy(data, 0, buffer, readOffset + bufferedBytes, dataByteLength);
                    bufferedBytes += dataByteLength;
                    writeCount++;
                    bufferedMs += time;
                    // Example at 10 ms per write: the total reaches 70 ms only on the 7th write,
                    // so that is when reading is unlocked; compareAndSet never turns a true flag
                    // back to false.
                    bufferReady.compareAndSet(false, writeCount > 2 && bufferedMs > 60);
                    offset = 0;
                } else {
                    if (sync) {
                        // Converts the missing bytes to ms at 2 bytes per sample, then adds 100
                        // ms; for example 960 missing bytes at 48000 Hz mono gives 960 × 1000 /
                        // 96000 = 10, so the wait is 110 ms.
                        int waitTime = (dataByteLength - remain) * 1000 / (bytesPerMSec << 1);
                        try {
                            waitTime += 100;
                            waitCount++;
                            // wait releases the lock so RecordThread can drain the queue
                            // meanwhile; clearing sync means a second lack of room drops the data
                            // instead of waiting again.
                            lock.wait(waitTime);
                            sync = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        droppedCount++;
                        break;
                    }
                }
            }
        }
        // -100 covers no buffer (not started or stopped), a dropped write, an interrupted wait, or
        // still no room after one wait.
        if (offset > 0) {
            return -100;
        }
        return 0;
    }

    @Override
    public void stopRecording() {
        Trace.i("MockAudioRecorder", "stopRecording");
        // The watchdog is cancelled before teardown so it cannot report a freeze during the stop.
        ThreadUtils.getUiThreadHandler().removeCallbacks(freezeWatchdog);
        if (recordThread != null) {
            // stopThread also interrupts, so a thread asleep in its pacing sleep exits at once
            // instead of finishing the sleep.
            this.recordThread.stopThread();
            if (!ThreadUtils.joinUninterruptibly(this.recordThread, 500L)) {
                Trace.e("MockAudioRecorder", "Join of AudioRecordJavaThread timed out");
            }
            recordThread = null;
        }
        // A null buffer makes any concurrent or later write return -100.
        synchronized (lock) {
            this.buffer = null;
            this.readOffset = 0;
            this.bufferedBytes = 0;
        }
        logWriteStats();
        logReadStats();
        if (listener != null) {
            listener.onRecordStopped();
        }
    }

    @Override
    public boolean startRecording(int source, int sampleRate, int channels) {
        Trace.i("MockAudioRecorder", "startRecording");
        // A previous thread is only signalled and interrupted, not joined.
        if (recordThread != null) {
            recordThread.stopThread();
            Trace.e("MockAudioRecorder", "audio thread is already running");
        }
        if (listener != null) {
            listener.onRecordStarting();
        }
        if (initRecording() < 0) {
            if (listener != null) {
                listener.onRecordError("init audio recorder error");
            }
            return false;
        }
        this.recordThread = new RecordThread("nrtc_audio_input");
        this.recordThread.start();
        if (listener != null) {
            listener.onRecordStarted();
        }
        // The first freeze check comes 4000 ms after start, leaving time for the initial
        // buffering; after that the watchdog checks every 2000 ms.
        ThreadUtils.runOnUiThreadDelay(freezeWatchdog, 4000L);
        return true;
    }

    private int initRecording() {
        Trace.i("MockAudioRecorder", "initRecording");
        this.writeCount = 0;
        this.droppedCount = 0;
        this.bufferedMs = 0;
        this.waitCount = 0;
        this.emptyCount = 0;
        this.readCount = 0;
        bufferReady.set(false);
        synchronized (lock) {
            // 57600 bytes; at 48000 Hz stereo (1920 bytes per 10 ms) that holds 300 ms.
            this.buffer = new byte[5760 * 10];
            this.readOffset = 0;
            this.bufferedBytes = 0;
            // A zero format forces the first write to adopt its own format.
            this.channels = 0;
            this.sampleRate = 0;
        }
        return 0;
    }

    class RecordThread extends Thread {

        private volatile boolean running = true;
        /**
         * A running sleep balance: a late cycle adds a negative amount that shortens later sleeps,
         * keeping the average period near 10 ms.
         */
        private volatile int pendingSleepMs = 0;
        private long lastReadTime = 0;

        RecordThread(String name) {
            super(name);
        }

        void stopThread() {
            Trace.i("MockAudioRecorder", "stopThread");
            this.running = false;
            this.interrupt();
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.i("MockAudioRecorder", "AudioRecordThread" + ThreadUtils.getThreadInfo());
            while (running) {
                if (bufferReady.get()) {
                    if (lastReadTime != 0) {
                        int interval = (int) (SystemClock.elapsedRealtime() - lastReadTime);
                        // Example: a 14 ms gap leaves -4; if the next gap is 3 ms, 7 + (-4) gives
                        // a 3 ms sleep. The balance is reset only after a sleep.
                        int expectSleepTime = 10 - interval;
                        pendingSleepMs += expectSleepTime;
                        if (pendingSleepMs > 0) {
                            try {
                                sleep(pendingSleepMs);
                                pendingSleepMs = 0;
                            } catch (InterruptedException e) {
                                Trace.e("MockAudioRecorder", "interrupted audio record thread!");
                                break;
                            }
                        }
                    }
                    // Taken after the sleep, so the next gap measures the time spent on delivery
                    // and locking.
                    lastReadTime = SystemClock.elapsedRealtime();
                    int offset;
                    int sampleRate;
                    int channels;
                    synchronized (lock) {
                        // Bytes in 10 ms of 16-bit audio at the current format; for example 2 × 2
                        // × 480 = 1920 at 48000 Hz stereo.
                        offset = (MockAudioRecorder.this.channels << 1) * (MockAudioRecorder.this.sampleRate / 100);
                        if (readBuffer == null || readBuffer.length < offset) {
                            readBuffer = new byte[offset];
                        }
                        // A chunk with enough queued data advances the freeze counter; otherwise a
                        // zero-filled chunk is still sent, keeping the 10 ms cadence.
                        if (buffer != null && bufferedBytes >= offset) {
                            System.arraycopy(buffer, readOffset, readBuffer, 0, offset);
                            readOffset += offset;
                            bufferedBytes -= offset;
                            freezeCounter.increment();
                        } else {
                            Arrays.fill(readBuffer, (byte) 0);
                            emptyCount++;
                        }
                        // Format values are copied under the same lock as the chunk so the
                        // callback, which runs outside it, receives values that match the data.
                        sampleRate = MockAudioRecorder.this.sampleRate;
                        channels = MockAudioRecorder.this.channels;
                    }
                    // The callback runs outside the lock, so writers are not blocked while it
                    // runs.
                    if (offset > 0 && dataCallback != null) {
                        dataCallback.onAudioData(readBuffer, offset, sampleRate, channels, 0L);
                    }
                } else {
                    // Before the buffer is ready, the thread polls every 10 ms and delivers
                    // nothing.
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            Trace.i("MockAudioRecorder", "audio thread stop");
        }
    }

    ReadCounter freezeCounter = new ReadCounter();
    private final Runnable freezeWatchdog = new MockFreezeWatchdog(this);

    /**
     * Counts real chunks between watchdog checks; takeCount returns that number and resets it to
     * zero.
     */
    static class ReadCounter {

        private int count = 0;

        private ReadCounter() {}

        void increment() {
            this.count++;
        }

        int takeCount() {
            int temp = this.count;
            this.count = 0;
            return temp;
        }
    }
}
