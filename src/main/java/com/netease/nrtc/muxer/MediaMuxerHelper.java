/*
 * Records encoded audio and video samples into one file through Android's MediaMuxer. The expected
 * order is init(), then addVideoTrack() and addAudioTrack(), then writeVideo() and writeAudio(),
 * and finally release(). The muxer starts once the tracks required by the output type are added:
 * type 0 waits for both, type 1 starts on the video track, type 2 on the audio track. All public
 * methods except init() share one lock, so writes, track setup and release never interleave.
 */
package com.netease.nrtc.muxer;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音视频混合mp4录制
 */
@TargetApi(18)
@Keep
public class MediaMuxerHelper {

    private int videoTrackIndex;
    private int audioTrackIndex;
    private int outputType;
    private MediaMuxer muxer;
    private VideoMuxerTrack videoTrack;
    private AudioMuxerTrack audioTrack;
    private volatile boolean started;
    /**
     * First video key frame that arrives before start(), kept so it can be written once the muxer
     * starts.
     */
    private volatile CachedKeyframe cachedKeyframe;
    /**
     * Guards all muxer state; Java monitors are reentrant per thread, which lets addAudioTrack
     * call writeVideo while already holding it.
     */
    private final Object lock;

    /**
     * Holds its own copy of the sample bytes, so it does not depend on the caller's buffer after
     * writeVideo returns.
     */
    class CachedKeyframe {
        ByteBuffer data;
        int size;
        long timestampUs;
        boolean keyFrame;

        private CachedKeyframe() {
        }
    }

    public MediaMuxerHelper() {
        this.videoTrackIndex = -1;
        this.audioTrackIndex = -1;
        this.started = false;
        this.cachedKeyframe = null;
        this.lock = new Object();
    }

    @Keep
    public boolean init(String path, int type) {
        if (StringUtils.isEmpty(path)) {
            Trace.e("MediaMuxerHelper", "MediaMuxerHelper init empty path");
            return false;
        } else {
            Trace.i("MediaMuxerHelper", "init path: " + path + " type: " + type);

            try {
                this.muxer = new MediaMuxer(path, 0);
                Trace.i("MediaMuxerHelper", "new MediaMuxer: " + this.muxer);
                this.outputType = type;
            } catch (IOException e) {
                e.printStackTrace();
                Trace.e("MediaMuxerHelper", "MediaMuxerHelper new MediaMuxer failed: " + e.getMessage());
            }

            // The result is read from the muxer field rather than from the try block; on
            // IOException the error is logged and the output type is left unchanged.
            return this.muxer != null;
        }
    }

    @Keep
    public void release() {
        synchronized(this.lock) {
            Trace.i("MediaMuxerHelper", "unInit");
            // stop() and release() run only for a started muxer; errors from them are logged, and
            // the reset below still happens.
            if (this.started) {
                this.started = false;
                Trace.i("MediaMuxerHelper", "MediaMuxer stop and release");

                try {
                    this.muxer.stop();
                    this.muxer.release();
                } catch (Exception e) {
                    Trace.e("MediaMuxerHelper", "MediaMuxer stop and release failed: " + e.getMessage());
                }
            }

            // Clearing the indices, tracks and cached frame means any later write returns -1 until
            // init() and track setup run again.
            this.cachedKeyframe = null;
            this.muxer = null;
            this.videoTrack = null;
            this.audioTrack = null;
            this.audioTrackIndex = -1;
            this.videoTrackIndex = -1;
            Trace.i("MediaMuxerHelper", "unInit finish");
        }
    }

    @Keep
    public int addVideoTrack(int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        synchronized(this.lock) {
            if (this.muxer == null) {
                return -1;
            } else {
                this.videoTrack = new VideoMuxerTrack(width, height, csd0, csd1);
                // Tracks must be added before start(), since MediaMuxer rejects new tracks after
                // it has started.
                this.videoTrackIndex = this.muxer.addTrack(this.videoTrack.getFormat());
                Trace.i("MediaMuxerHelper", "addVideoTrack: width=" + width + " height=" + height + " return: " + this.videoTrackIndex);
                // A failed addTrack returns -1 without starting the muxer or changing started.
                if (this.videoTrackIndex == -1) {
                    return this.videoTrackIndex;
                } else {
                    // For type 0, whichever track is added second starts the muxer; for example,
                    // adding video and then audio starts it inside addAudioTrack.
                    if (this.outputType == 0) {
                        if (this.audioTrackIndex != -1) {
                            this.muxer.start();
                            this.started = true;
                            Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                        }
                    } else if (this.outputType == 1) {
                        this.muxer.start();
                        this.started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                    }

                    return this.videoTrackIndex;
                }
            }
        }
    }

    @Keep
    public int addAudioTrack(int sampleRate, int channelCount, ByteBuffer csd0) {
        synchronized(this.lock) {
            if (this.muxer == null) {
                return -1;
            } else {
                this.audioTrack = new AudioMuxerTrack(csd0, sampleRate, channelCount);
                this.audioTrackIndex = this.muxer.addTrack(this.audioTrack.getFormat());
                Trace.i("MediaMuxerHelper", "addAudioTrack: sample_rate=" + sampleRate + " channel_count: " + channelCount + " return: " + this.audioTrackIndex);
                if (this.audioTrackIndex == -1) {
                    return this.audioTrackIndex;
                } else {
                    if (this.outputType == 0) {
                        if (this.videoTrackIndex != -1) {
                            this.muxer.start();
                            this.started = true;
                            Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                            // A key frame cached while only video existed is written now with its
                            // original timestamp, so it is not lost.
                            if (this.cachedKeyframe != null) {
                                Trace.w("MediaMuxerHelper", "MediaMuxer has cache video keyframe so write it");
                                this.writeVideo(this.cachedKeyframe.data, this.cachedKeyframe.size, this.cachedKeyframe.timestampUs, this.cachedKeyframe.keyFrame);
                                this.cachedKeyframe = null;
                            }
                        }
                    } else if (this.outputType == 2) {
                        this.muxer.start();
                        this.started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                    }

                    return this.audioTrackIndex;
                }
            }
        }
    }

    @Keep
    public int writeAudio(ByteBuffer data, int size, long timestampUs) {
        synchronized(this.lock) {
            // Audio arriving before start() is dropped with -1 rather than cached; success returns
            // 1.
            if (this.muxer != null && this.audioTrack != null && this.audioTrackIndex != -1 && this.started) {
                this.audioTrack.setBufferInfo(0, size, timestampUs);

                try {
                    // Any exception from the muxer is turned into -1.
                    this.muxer.writeSampleData(this.audioTrackIndex, data, this.audioTrack.getBufferInfo());
                    return 1;
                } catch (Exception e) {
                    return -1;
                }
            } else {
                Trace.w("MediaMuxerHelper", "writeAudio status error return");
                return -1;
            }
        }
    }

    @Keep
    public int writeVideo(ByteBuffer data, int size, long timestampUs, boolean keyFrame) {
        synchronized(this.lock) {
            if (this.muxer != null && this.videoTrack != null && this.videoTrackIndex != -1) {
                // Before start() only one key frame is kept; later key frames and all non-key
                // frames are rejected with -1.
                if (!this.started) {
                    if (keyFrame && this.cachedKeyframe == null) {
                        byte[] frameBuffer = new byte[size];
                        // Copies size bytes from the buffer's current position, advancing the
                        // caller's buffer; fewer than size remaining bytes makes get() throw.
                        data.get(frameBuffer);
                        this.cachedKeyframe = new CachedKeyframe();
                        this.cachedKeyframe.data = ByteBuffer.wrap(frameBuffer);
                        this.cachedKeyframe.size = size;
                        this.cachedKeyframe.timestampUs = timestampUs;
                        this.cachedKeyframe.keyFrame = keyFrame;
                        Trace.w("MediaMuxerHelper", "writeVideo keyframe but muxer not start so cache it");
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    // Video carries the key-frame flag in its BufferInfo, while audio samples are
                    // written with zero flags.
                    this.videoTrack.setBufferInfo(0, size, timestampUs, keyFrame);

                    try {
                        this.muxer.writeSampleData(this.videoTrackIndex, data, this.videoTrack.getBufferInfo());
                        return 1;
                    } catch (Exception e) {
                        return -1;
                    }
                }
            } else {
                Trace.w("MediaMuxerHelper", "writeVideo status error return");
                return -1;
            }
        }
    }
}
