/*
 * Owns one VideoChannel per remote user id and routes control calls and incoming encoded data to
 * the matching channel. A ReentrantReadWriteLock guards the map: addReceiver, removeReceiver,
 * releaseAll and setEglContext take the write lock, and every other method takes the read lock.
 * Per-user calls can therefore run in parallel but never overlap a channel being created or
 * stopped. The constructor sizes a frame pool, shared by all channels, from the device memory
 * class. Per-user calls for a user without a channel do nothing or return false or null, except
 * addRender, which throws.
 */
package com.netease.nrtc.video;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LongSparseArray;

import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.channel.VideoChannel;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.frame.FrameRecycler;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReceiverManager {
    private VideoListener receiverConfig;
    /**
     * Maps a user id to its VideoChannel. Only addReceiver inserts entries; removeReceiver and
     * releaseAll remove them.
     */
    private LongSparseArray receivers = new LongSparseArray();
    /**
     * Render mode and the send flag are stored so that channels created later by addReceiver start
     * with the current values.
     */
    private AtomicInteger renderMode = new AtomicInteger(0);
    private AtomicBoolean videoEnabled = new AtomicBoolean(true);
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Context context;
    /**
     * One pool shared by every channel, handed to each at creation and cleared by releaseAll.
     */
    private FrameRecycler bufferPool;
    private EglBase.Context eglContext;


    public ReceiverManager(Context context, VideoListener config) {
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A quarter of the app's memory class, converted from megabytes to bytes: a 256 MB class
        // gives 64 * 1024 * 1024 = 67108864 bytes.
        int poolSize = (activityManager.getMemoryClass() / 4) * 1024 * 1024;
        bufferPool = new FrameRecycler(EncodedFrame.class, 60, poolSize);
        this.receiverConfig = config;
        this.context = context;
    }

    public void releaseAll() {
        try {
            // The write lock keeps deliverFrame and the setters from reaching a channel while
            // channels are stopped and the map is cleared.
            this.lock.writeLock().lock();
            for (int i = 0; i < this.receivers.size(); i++) {
                VideoChannel receiver = (VideoChannel) receivers.valueAt(i);
                if (receiver != null) {
                    receiver.stop();
                }
            }
            this.receivers.clear();
            // The pool is cleared only after every channel has been stopped and dropped from the
            // map.
            this.bufferPool.clear();
        } finally {
            this.lock.writeLock().unlock();
        }
    }


    public void setRenderMode(int mode) {
        try {
            // Only the read lock is taken here, but addReceiver's write lock still excludes it.
            // Every channel therefore either gets the mode in this loop or reads the stored value
            // when it is created.
            this.lock.readLock().lock();
            for (int i = 0; i < this.receivers.size(); i++) {
                VideoChannel receiver = (VideoChannel) receivers.valueAt(i);
                if (receiver != null) {
                    receiver.setQuality(mode);
                }
            }
            // The value is set while the lock is still held, so addReceiver cannot read the old
            // mode once any channel has the new one.
            this.renderMode.set(mode);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void removeReceiver(long user) {
        try {
            this.lock.writeLock().lock();
            // The channel is stopped before it is deleted; an unknown id leaves the map unchanged.
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.stop();
            }
            this.receivers.delete(user);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * A duplicate user id is logged and the existing channel is kept. A new channel receives the
     * current EGL context, the shared pool and the listener config. This method does not call
     * start; startAll does.
     */
    public void addReceiver(long user, int profile) {
        try {
            this.lock.writeLock().lock();
            if (this.receivers.get(user) == null) {
                VideoChannel receiver = VideoChannel.create(this.context, this.eglContext, this.bufferPool, this.receiverConfig, user, profile);
                this.receivers.put(user, receiver);
                receiver.setQuality(this.renderMode.get());
                receiver.setSendEnabled(this.videoEnabled.get());
            } else {
                Trace.e("ReceiverManager", "receiver already exist: " + user);
            }
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    public void deliverFrame(long user, int level, byte[] frame, int length, boolean complete) {
        try {
            // The read lock lets frames for different users arrive concurrently, while
            // removeReceiver cannot stop a channel in the middle of inputFrame. Frames for unknown
            // users are dropped without notice.
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.inputFrame(level, frame, length, complete);
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void setVideoEnabled(boolean enabled) {
        try {
            this.lock.readLock().lock();
            for (int i = 0; i < this.receivers.size(); i++) {
                VideoChannel receiver = (VideoChannel) receivers.valueAt(i);
                if (receiver != null) {
                    receiver.setSendEnabled(enabled);
                }
            }
            // Like the render mode, this flag is stored for channels created later.
            this.videoEnabled.set(enabled);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns false when the user has no channel; otherwise returns the channel's own result.
     */
    public boolean registerRecording(long user, long recorder) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            boolean res = false;
            if (receiver != null) {
                res = receiver.registerRecording(recorder);
            }
            return res;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean addRender(long user, IVideoRender render, boolean holdRatio, int padding) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            // Unlike the other per-user calls, an unknown user raises a RuntimeException here
            // instead of being ignored.
            if (receiver == null) {
                throw new RuntimeException("can not find user " + user + " video receiver");
            } else {
                return receiver.setRender(render, holdRatio, padding);
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }


    /**
     * Only addReceiver reads this context, so this class does not give it to channels created
     * before the call. Always returns true.
     */
    public boolean setEglContext(EglBase.Context context) {
        try {
            this.lock.writeLock().lock();
            this.eglContext = context;
        } finally {
            this.lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Starts only the channels already in the map at the time of the call.
     */
    public void startAll() {
        try {
            this.lock.readLock().lock();
            for (int i = 0; i < this.receivers.size(); i++) {
                VideoChannel receiver = (VideoChannel) receivers.valueAt(i);
                if (receiver != null) {
                    receiver.start();
                }
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void muteReceiver(long user) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setEnabled(true);
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Passes the priority to the channel's setPriority; unknown users are ignored.
     */
    public void setReceiverMode(long user, int priority) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setPriority(priority);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public void unmuteReceiver(long user) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setEnabled(false);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public void setReceiverRotation(long user, int rotation) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setBitrate(rotation);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public void enableDecoder(long user) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setMirror(true);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public void setReceiverFlag(long user, int mirror) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setRotation(mirror);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public void disableDecoder(long user) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(user);
            if (receiver != null) {
                receiver.setMirror(false);
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public boolean isReceiverActive(long uid) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(uid);
            boolean res = false;
            if (receiver != null) {
                res = receiver.isHardwareCodec();
            }
            return res;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean isReceiverPaused(long uid) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(uid);
            boolean res = false;
            if (receiver != null) {
                res = receiver.isRunning();
            }
            return res;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean isReceiverReady(long uid) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(uid);
            boolean res = false;
            if (receiver != null) {
                res = receiver.isReceiving();
            }
            return res;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown user.
     */
    public ReceiveStats getReceiverInfo(long uid) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(uid);
            ReceiveStats info = null;
            if (receiver != null) {
                info = receiver.getVideoConfig();
            }
            return info;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown user; otherwise returns whatever the channel reports.
     */
    public DecodeStatInfo getDecodeStats(long uid) {
        try {
            this.lock.readLock().lock();
            VideoChannel receiver = (VideoChannel) this.receivers.get(uid);
            DecodeStatInfo info = null;
            if (receiver != null) {
                info = receiver.getDecodeStats();
            }

            return info;
        } finally {
            this.lock.readLock().unlock();
        }
    }
}
