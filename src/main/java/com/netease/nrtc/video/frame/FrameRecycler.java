/*
 * Keeps a pool of reusable video frames, sorted by size, so their byte arrays can be handed out
 * again instead of allocated. Frames come in through recycle or release and are inserted in
 * ascending order of data length. While the pool is over its frame count or byte budget, the
 * smallest frames are evicted. acquireFrame hands out the smallest pooled frame that is big enough
 * and falls back to a fresh reflective allocation; these entry points synchronize on the instance,
 * so the list and the byte counter change together.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.yunxin.base.memory.Pools;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrameRecycler implements Pools.PoolWithCondition {
    protected static final Comparator SIZE_COMPARATOR = new FrameSizeComparator();
    private List<VideoFrame> pooledFrames = new ArrayList(64);
    private int maxCount;
    private int maxBytes;

    /**
     * Sum of the data lengths of the frames in pooledFrames; every add and remove adjusts it so
     * trimToLimit can compare it with maxBytes.
     */
    private int currentBytes;
    private Class frameClass;

    public FrameRecycler(Class frameCls, int maxCount, int inMemoryBytes) {
        this.maxBytes = inMemoryBytes;
        this.maxCount = maxCount;
        if (maxCount <= 0 || maxCount > 64) {
            throw new IllegalArgumentException("The pool count must be >0 and <100");
        } else {
            this.frameClass = frameCls;
            if (!VideoFrame.class.isAssignableFrom(this.frameClass)) {
                throw new IllegalArgumentException("The element type error");
            }
        }
    }

    private void trimToLimit() {
        // Index 0 holds the smallest frame, so eviction drops small frames first; e.g. with
        // maxCount 2 and sizes [100, 200], adding 150 gives [100, 150, 200] and the 100-byte frame
        // is removed.
        while (this.currentBytes > this.maxBytes || this.pooledFrames.size() > this.maxCount) {
            VideoFrame frame = this.pooledFrames.remove(0);
            this.currentBytes -= frame.data.length;
        }

    }

    private boolean addFrame(VideoFrame frame) {
        // Null frames, frames larger than the whole byte budget and frames already pooled (by
        // equals) are refused, and the method returns false.
        if (frame != null && (frame.data.length <= this.maxBytes && !this.containsFrame(frame))) {
            int index = Collections.binarySearch(this.pooledFrames, frame, SIZE_COMPARATOR);
            if (index < 0) {
                // A negative result encodes the insertion point as -(point) - 1, so this recovers
                // the position that keeps the list sorted.
                index = -index - 1;
            }

            this.pooledFrames.add(index, frame);
            this.currentBytes += frame.data.length;
            this.trimToLimit();
            return true;
        } else {
            return false;
        }
    }

    private boolean containsFrame(VideoFrame frame) {
        return this.pooledFrames.contains(frame);
    }

    public synchronized VideoFrame acquireFrame(Integer size) {
        // The scan runs in ascending order, so it returns the smallest frame whose array is at
        // least size bytes; the caller may get a longer array than it asked for.
        for (int i = 0; i < this.pooledFrames.size(); i++) {
            VideoFrame frame = this.pooledFrames.get(i);
            if (frame.data.length >= size) {
                this.currentBytes -= frame.data.length;
                this.pooledFrames.remove(i);
                return frame;
            }
        }
        // A newly allocated frame is not counted in currentBytes until it is recycled.
        return allocateFrame(size);
    }

    public synchronized boolean recycle(VideoFrame videoFrame) {
        return this.addFrame(videoFrame);
    }

    public synchronized boolean recycle(List list) {
        for (Object obj : list) {
            VideoFrame frame = (VideoFrame) obj;
            this.addFrame(frame);
        }
        return true;
    }

    @Override
    public Object acquire(Object o) {
        return this.acquireFrame((Integer) o);
    }

    public VideoFrame allocateFrame(Integer size) {
        try {
            Trace.d("FramePool", "new instance, size " + size);
            VideoFrame videoFrame = (VideoFrame) this.frameClass.newInstance();
            videoFrame.data = new byte[size];
            return videoFrame;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized void clear() {
        this.pooledFrames.clear();
        this.currentBytes = 0;
    }

    @Override
    public Object newInstance(Object o) {
        return this.allocateFrame((Integer) o);
    }

    @Override
    public boolean release(Object o) {
        return this.recycle((VideoFrame) o);
    }
}
