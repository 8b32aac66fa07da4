/*
 * Decodes the audio track of a local file to PCM, one step per call. initBlock, or initUnblock
 * through a HandlerThread, runs initInner, which opens a MediaExtractor, selects the first audio
 * track not on the compat blacklist, and configures and starts a MediaCodec. The caller then polls
 * decodeFrame. Each call applies any pending seek, feeds at most one sample and drains at most one
 * output buffer into mOutputBuffer. End of output comes either from the codec's end-of-stream flag
 * or from a running duration estimate based on byteRate reaching within 150 ms of the track
 * duration. A release requested mid-decode is deferred through isDecoding and isCallRelease until
 * decodeFrame finishes. releaseInner returns the object to sStatusNop so it can be initialized
 * again.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.LooperUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances are not confined to one thread: initInner and releaseInner may run on the handler
 * thread while decodeFrame and seekTo run on the caller's thread.
 */
@Keep
public class AudioFileDecoder {

    private static final String TAG = "AudioFileDecoder";
    /**
     * Sentinel value held in seekPos when no seek is pending; any value of 0 or more is a target
     * time in microseconds.
     */
    private static final long NONE_SEEK = -1;
    /**
     * On INFO_TRY_AGAIN_LATER the end-of-output check is only evaluated on every fifth consecutive
     * miss.
     */
    private static final int DEQUEUE_TRY_COUNT = 5;
    /**
     * Bit width assumed when the codec output format has no "bit-width" key.
     */
    private static final int BIT_PER_SAMPLE = 16;
    /**
     * Microseconds per second, so FRAME_THRESHOLD works out to 150000 us.
     */
    private static final int SECOND_TO_MACRO = 1000_000;
    //剩余时长不超过150ms时，认为已解码到结尾
    private static final int FRAME_THRESHOLD = SECOND_TO_MACRO * 15 / 100;

    /**
     * Created, configured and started by initInner; stopped, released and set to null only by
     * releaseInner.
     */
    private MediaCodec mMediaCodec;
    /**
     * Format of the selected track; it supplies the sample rate, channel count and duration.
     */
    private volatile MediaFormat mMediaFormat;
    private volatile MediaExtractor mExtractor;
    private ByteBuffer mOutputBuffer;
    /**
     * Set once the extractor has no more samples; from then on decodeFrame stops queueing input
     * until a seek clears it.
     */
    private boolean mInputEOF = false;
    private boolean mOutputEOF = false;
    //mOutputBuffer中是否有本次解码的输出
    private boolean mOutputReady = false;

    /**
     * sStatusNop means not initialized or fully released, and only this state lets initBlock or
     * initUnblock start.
     */
    private static final int sStatusNop = -2;
    private static final int sStatusPreparing = 1;
    private static final int sStatusPrepared = 0;
    private static final int sStatusPrepareFailed = -1;

    @IntDef({sStatusNop, sStatusPreparing, sStatusPrepared, sStatusPrepareFailed})
    private volatile int mStatus = sStatusNop;

    // 异步初始化和释放所用的线程
    private HandlerThread handlerThread;
    /**
     * Non-null only after initUnblock; while it exists, release posts releaseInner onto its thread
     * instead of running it on the caller.
     */
    private volatile Handler handler;
    // 正在执行decodeFrame时为true
    private volatile boolean isDecoding;

    //待执行的seek位置，由decodeFrame处理
    private AtomicLong seekPos = new AtomicLong(NONE_SEEK);
    //已经解码的时长（微秒）
    private long decodedPresentationTimeUs = 0;
    // 连续取不到output的次数
    private int dequeueTryCount = 0;
    // 检测输出是否到了尾部
    private boolean isOutputEOFMonitor = false;
    // 解码输出每秒字节数
    private int byteRate = 0;
    /**
     * Set by release and cleared by releaseInner; it is read under this object's monitor by
     * decodeFrame and initUnblock.
     */
    private boolean isCallRelease;

    /**
     * Copies the source from its position to its limit into mOutputBuffer. mOutputBuffer is reused
     * when its capacity is large enough and otherwise replaced by a new direct buffer. For
     * example, a 4096-byte output after a 2048-byte buffer allocates 4096, and a later 1024-byte
     * output reuses it with limit 1024. The result is not flipped, so its position is left after
     * the copied bytes.
     */
    private void cloneByteBuffer(ByteBuffer byteBuffer) {
        if (mOutputBuffer == null || mOutputBuffer.capacity() < byteBuffer.limit()) {
            if (mOutputBuffer != null) {
                mOutputBuffer.clear();
                mOutputBuffer = null;
            }
            mOutputBuffer = ByteBuffer.allocateDirect(byteBuffer.limit());
        }
        mOutputBuffer.position(0);
        mOutputBuffer.limit(byteBuffer.limit());
        mOutputBuffer.put(byteBuffer);
    }

    /**
     * Variant for buffers taken from getOutputBuffers(). The length comes from BufferInfo.size,
     * and the source's window is forced to [0, size) before copying, which changes the source
     * buffer's position and limit.
     */
    private void cloneByteBuffer(ByteBuffer byteBuffer, int size) {
        if (mOutputBuffer == null || mOutputBuffer.capacity() < size) {
            if (mOutputBuffer != null) {
                mOutputBuffer.clear();
                mOutputBuffer = null;
            }
            mOutputBuffer = ByteBuffer.allocateDirect(size);
        }
        mOutputBuffer.position(0);
        mOutputBuffer.limit(size);
        byteBuffer.limit(size);
        byteBuffer.position(0);
        mOutputBuffer.put(byteBuffer);
    }

    /**
     * Runs on the caller's thread for initBlock or on the handler thread for initUnblock. It moves
     * the status to Prepared on success or PrepareFailed on failure.
     */
    private boolean initInner(String path) {
        seekPos.set(NONE_SEEK);
        mStatus = sStatusPreparing;
        try {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(path);
            int trackCount = mExtractor.getTrackCount();
            // Deselecting every track first ensures readSampleData later returns samples only from
            // the single track selected below.
            for (int i = 0; i < trackCount; i++) {
                mExtractor.unselectTrack(i);
            }

            // A null list means no blacklist applies, so any audio mime type is eligible.
            List<String> mimeList = null;
            if (CompatManager.isEnabled(ConfigKeys.DECODER_MIME_BLACKLIST)) {
                mimeList = CompatManager.getList(ConfigKeys.DECODER_MIME_BLACKLIST);
            }

            for (int i = 0; i < trackCount; i++) {
                mMediaFormat = mExtractor.getTrackFormat(i);
                String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
                // Tracks whose mime does not contain "audio/" are skipped, so a video-only file
                // leaves mMediaCodec null.
                if (!mime.contains("audio/")) {
                    continue;
                }
                if (mimeList != null && mimeList.contains(mime)) {
                    continue;
                }
                mExtractor.selectTrack(i);
                // On Lollipop and later a decoder is looked up by format first. The lookup can
                // return no name, and then the by-type creation below is used.
                if (Compatibility.runningOnLollipopOrHigher()) {
                    MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    String codeName = mediaCodecList.findDecoderForFormat(mMediaFormat);
                    if (StringUtils.isNotEmpty(codeName)) {
                        mMediaCodec = MediaCodec.createByCodecName(codeName);
                        Trace.i(TAG, "create codec by name: " + codeName);
                    }

                }
                // Also the only path before Lollipop.
                if (mMediaCodec == null) {
                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                    Trace.i(TAG, "create codec by type: " + mime);
                }

                if (mMediaCodec != null) {
                    mMediaCodec.configure(mMediaFormat, null, null, 0);
                    Trace.i(TAG, "configure codec" + ":" + mMediaFormat.toString());
                    break;
                }
            }

            // No track reached codec creation, meaning none was audio or every audio track was
            // blacklisted.
            if (mMediaCodec == null) {
                mStatus = sStatusPrepareFailed;
                return false;
            }
            // Bytes of decoded PCM per second, used by isEndOfStream. For example, 44100 Hz at 16
            // bits with 2 channels gives 44100 * 2 * 2 = 176400.
            byteRate = getSampleRate() * (getBitPerSample() / 8) * getChannelCount();
            mMediaCodec.start();
            mStatus = sStatusPrepared;
            return true;
        } catch (Exception e) {
            // release() here sets isCallRelease. Without a handler, releaseInner runs at once and
            // status then ends as PrepareFailed. On the initUnblock path releaseInner is posted
            // and runs after this method returns, so status later moves from PrepareFailed to Nop.
            Trace.e(TAG, "init audio decoder exception, " + e.getMessage());
            release();
        }

        mStatus = sStatusPrepareFailed;
        return false;
    }

    private boolean isCallReleased() {
        synchronized (this) {
            return isCallRelease;
        }
    }

    /**
     * Adds the playback time of one output buffer to decodedPresentationTimeUs. For example, 4096
     * bytes at 176400 B/s adds about 23219 us. It returns true once the remaining time is at most
     * 150000 us. A zero byteRate skips the accumulation and always returns false.
     */
    private boolean isEndOfStream(int outputBufferSize) {
        if (byteRate == 0) {
            Trace.e(TAG, "byteRate is 0 ");
            return false;
        }
        decodedPresentationTimeUs += (outputBufferSize / (double) byteRate) * SECOND_TO_MACRO;
        //剩余未解码的时长不超过阈值时认为到了结尾
        return getDurationUs() - decodedPresentationTimeUs <= FRAME_THRESHOLD;
    }

    private boolean isPrepared() {
        return mStatus == sStatusPrepared;
    }

    /**
     * Teardown order: codec, then extractor, then the handler's looper. Ending the looper lets the
     * handler thread finish, so the next initUnblock creates a fresh thread.
     */
    private void releaseInner() {
        //正在解码时不释放，由decodeFrame结束后再次调用release
        if (isDecoding) {
            Trace.i(TAG, "release inner file decoder , decoding , return ");
            return;
        }
        // Codec stop or release failures are only logged, so the extractor and handler below are
        // still released.
        try {
            if (mMediaCodec != null) {
                Trace.i(TAG, Compatibility.runningOnJellyBeanMR2OrHigher() ? "release codec:" + mMediaCodec.getName() : "release codec");
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
        } catch (Exception e) {
            Trace.e(TAG, "release MediaCodec exception:" + e.getMessage());
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        if (handler != null) {
            LooperUtils.quitSafely(handler);
            handler = null;
        }
        // Clearing isCallRelease and returning to sStatusNop is what lets a later initBlock or
        // initUnblock be accepted.
        mMediaFormat = null;
        mInputEOF = false;
        mOutputEOF = false;
        mOutputReady = false;
        setCallRelease(false);
        mStatus = sStatusNop;
    }

    private void setCallRelease(boolean callRelease) {
        synchronized (this) {
            isCallRelease = callRelease;
        }
    }

    /**
     * Returns true while output has not ended. It returns false when a release is pending, when
     * not yet prepared, or once output ends. Dequeues use a zero timeout, so a call may produce
     * nothing; isOutputReady reports whether this call filled mOutputBuffer.
     */
    @Keep
    public boolean decodeFrame() {
        // 正在解码的时候可能release会被调用, 需要等待解码完成后再回收资源
        isDecoding = true;
        //释放流程
        if (isCallReleased()) {
            isDecoding = false;
            release();
            return false;
        }
        //安全检测，是否初始化完毕
        if (!isPrepared()) {
            isDecoding = false;
            return false;
        }
        //seek流程
        long seekPosition = seekPos.getAndSet(NONE_SEEK);
        // flush drops buffers still inside the codec so pre-seek audio is not emitted. The time
        // estimate restarts from the requested position, although SEEK_TO_NEXT_SYNC may land the
        // extractor at a later sample.
        if (seekPosition >= 0) {
            decodedPresentationTimeUs = seekPosition;
            mExtractor.seekTo(seekPosition, MediaExtractor.SEEK_TO_NEXT_SYNC);
            mMediaCodec.flush();
            mInputEOF = false;
            mOutputEOF = false;
        }

        //read音频
        if (!mInputEOF) {
            int index = mMediaCodec.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer mediaCodecInputBuffer = Compatibility.runningOnLollipopOrHigher() ? mMediaCodec.getInputBuffer(index) : mMediaCodec.getInputBuffers()[index];
                int size = mExtractor.readSampleData(mediaCodecInputBuffer, 0);
                // readSampleData returns a negative size at the end of the track. An empty buffer
                // is still queued, carrying the end-of-stream flag, so the codec can drain its
                // remaining output.
                if (size <= 0) {
                    mInputEOF = true;
                    size = 0;
                }
                long presentationTimeUs = mExtractor.getSampleTime();
                int flag = mExtractor.getSampleFlags();
                if (mInputEOF) {
                    flag |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, flag);
                // Advancing only after the sample is queued keeps each sample from being read
                // twice.
                mExtractor.advance();
            } else {
                Trace.d(TAG, "decoder dequeue input buffer error : " + index);
            }
        }
        //读取解码数据

        if (!mOutputEOF) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = mMediaCodec.dequeueOutputBuffer(info, 0);
            // Cleared on every call that tries to dequeue, so a true value from the previous call
            // does not persist when this call gets no output.
            mOutputReady = false;
            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.d(TAG, "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.i(TAG, "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    Trace.i(TAG, "decode output new format:" + mMediaCodec.getOutputFormat().toString());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    //多次取不到输出且剩余时长不足时，认为输出结束
                    dequeueTryCount++;
                    // With DEQUEUE_TRY_COUNT 5 this tests on the 5th, 10th and later consecutive
                    // misses. Output ends only if the estimate is within 150 ms of the duration,
                    // so a codec that never sends end-of-stream still finishes.
                    if ((dequeueTryCount % DEQUEUE_TRY_COUNT) == 0 && getDurationUs() - decodedPresentationTimeUs <= FRAME_THRESHOLD) {
                        mOutputEOF = true;
                    }
                    Trace.d(TAG, "decode:INFO_TRY_AGAIN_LATER");
                    break;
                default:
                    // isOutputEOFMonitor holds the isEndOfStream result computed after the
                    // previous output buffer, so the estimate-based end lags by one buffer and
                    // only counts once input has ended.
                    if (index >= 0) {
                        // 收到结束标志，或输入已结束且剩余时长不足时，输出结束
                        if (((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) || (mInputEOF && isOutputEOFMonitor)) {
                            mOutputEOF = true;
                        }
                        if (Compatibility.runningOnLollipopOrHigher()) {
                            cloneByteBuffer(mMediaCodec.getOutputBuffer(index));
                        } else {
                            cloneByteBuffer(mMediaCodec.getOutputBuffers()[index], info.size);
                        }
                        // The codec buffer is returned right after copying, which is why the data
                        // is kept in mOutputBuffer rather than referenced.
                        mMediaCodec.releaseOutputBuffer(index, false);
                        mOutputReady = true;
                    } else {
                        Trace.e(TAG, "decoder dequeue output buffer error : " + index);
                    }
                    // Runs for every index reaching the default branch, including negative error
                    // codes, and resets the consecutive-miss counter.
                    isOutputEOFMonitor = isEndOfStream(info.size);
                    dequeueTryCount = 0;
                    break;
            }
        }
        isDecoding = false;
        // A release requested while this call was decoding is carried out here now that isDecoding
        // is false.
        if (isCallReleased()) {
            release();
        }
        return !mOutputEOF;
    }

    /**
     * Needs mMediaCodec to be non-null. getInteger throws when the key is absent, and the catch
     * keeps the 16-bit default.
     */
    @Keep
    public int getBitPerSample() {
        //输出格式没有bit-width时使用默认值
        MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
        int bitWidth = BIT_PER_SAMPLE;
        try {
            bitWidth = mediaFormat.getInteger("bit-width");
        } catch (Exception e) {

        }
        return bitWidth;
    }

    @Keep
    public int getChannelCount() {
        // Returns -1 before initialization and after release, when the format is null.
        return mMediaFormat == null ? -1 : mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Keep
    public long getCurrentUs() {
        // Since decodeFrame advances after queueing, this is the time of the next sample to be
        // read, not of the last decoded output.
        return mExtractor == null ? -1 : mExtractor.getSampleTime();
    }

    @Keep
    public long getDurationUs() {
        return mMediaFormat == null ? -1 : mMediaFormat.getLong(MediaFormat.KEY_DURATION);
    }

    /**
     * Returns the shared buffer, which the next decodeFrame overwrites or may replace. Its
     * position sits after the data, so readers must reposition it before reading.
     */
    @Keep
    public ByteBuffer getOutputBuffer() {
        return mOutputBuffer;
    }

    @Keep
    public int getSampleRate() {
        return mMediaFormat == null ? -1 : mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    /**
     * One of the four sStatus constants; after initUnblock, callers poll this until it leaves
     * sStatusPreparing.
     */
    @Keep
    public int getStatus() {
        return mStatus;
    }

    /**
     * Initializes synchronously on the calling thread and reports whether the decoder reached
     * sStatusPrepared.
     */
    @Keep
    public boolean initBlock(File file) {
        // Only a decoder in sStatusNop can be initialized, so a second call before release returns
        // false.
        if (mStatus != sStatusNop) {
            return false;
        }
        if (!file.exists()) {
            Trace.e(TAG, "init audio decoder error, file is not exists!");
            return false;
        }
        initInner(file.getAbsolutePath());
        return mStatus == sStatusPrepared;
    }

    /**
     * Returns true as soon as initialization is posted, not when it succeeds.
     */
    @Keep
    public boolean initUnblock(String path) {
        if (StringUtils.isEmpty(path)) {
            Trace.e(TAG, "init audio decoder error, path is empty!");
            return false;
        }

        // If a release is still pending, this waits up to 1000 ms for the old handler thread to
        // finish before checking the status.
        if (isCallReleased()) {
            ThreadUtils.joinUninterruptibly(handlerThread, 1000L);
            Trace.w(TAG, "init audio decoder , but pre is release ing , so wait");
        }

        if (mStatus != sStatusNop) {
            return false;
        }

        // A handler that still exists is reused, so initInner runs on the same thread as any
        // queued releaseInner.
        if (handler == null) {
            handlerThread = new HandlerThread("audio_file_decoder_prepare");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Set before posting so a second initUnblock in the meantime is rejected by the status
        // check.
        mStatus = sStatusPreparing;
        handler.post(() -> initInner(path));
        return true;
    }

    public boolean isOutputEOF() {
        return mOutputEOF;
    }

    @Keep
    public boolean isOutputReady() {
        return mOutputReady;
    }

    /**
     * Safe to call at any time: decodeFrame and releaseInner both defer the actual teardown while
     * a decode is in progress.
     */
    @Keep
    public void release() {
        Trace.i(TAG, "release file decoder");
        setCallRelease(true);
        // Reset immediately on the caller's thread, even though the teardown itself may run later
        // on the handler thread.
        decodedPresentationTimeUs = 0;
        if (handler == null) {
            releaseInner();
            return;
        }

        // Posting queues the release behind any pending initInner on the same thread.
        handler.post(this::releaseInner);
    }

    /**
     * Clears the flags even when seekTo refuses because the decoder is not prepared.
     */
    @Keep
    public void rewind() {
        seekTo(0);
        mInputEOF = false;
        mOutputEOF = false;
        mOutputReady = false;
    }

    /**
     * Only records the target; the extractor seek and codec flush happen on the next decodeFrame.
     * Returns false unless prepared.
     */
    @Keep
    public boolean seekTo(long us) {
        if (!isPrepared()) {
            return false;
        }
        // Zero or negative requests become 0, so a pending seek is never confused with NONE_SEEK.
        if (us > 0) {
            seekPos.set(us);
        } else {
            seekPos.set(0);
        }
        // Clearing both end flags here lets decodeFrame keep returning true until the seek is
        // applied.
        mInputEOF = false;
        mOutputEOF = false;
        return true;
    }
}
