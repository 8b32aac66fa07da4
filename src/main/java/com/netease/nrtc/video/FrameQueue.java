/*
 * Fixed ring buffer of ten EncodedFrames, with every access under one ReentrantLock. A producer
 * calls offer, and a consumer calls poll or drainAll. After drainAll empties the queue, it refuses
 * non-key frames until a key frame is accepted.
 */
package com.netease.nrtc.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    private final EncodedFrame[] buffer = new EncodedFrame[10];
    private final ReentrantLock lock = new ReentrantLock();
    private int head = 0;
    private int tail = 0;
    private int count = 0;

    private boolean needKeyFrame = false;

    /**
     * Callers must check count under the lock first, because append and pop do no bounds checks of
     * their own.
     */
    private void append(EncodedFrame frame) {
        buffer[tail] = frame;
        ++tail;
        if (tail == buffer.length) {
            tail = 0;
        }
        ++count;
    }

    private EncodedFrame pop() {
        EncodedFrame ret = buffer[head];
        // Clearing the slot means the queue keeps no reference to a frame it has handed out.
        buffer[head] = null;
        ++head;
        if (head == buffer.length) {
            head = 0;
        }
        --count;
        return ret;
    }

    /**
     * 添加一帧数据至队列尾部
     *
     * @param frame
     * @return <0 放弃  -1:队列已满，-2:非关键帧, 关键帧标识来自裸数据 0:成功
     */
    public int offer(EncodedFrame frame) {
        if (frame == null) {
            return -1;
        }
        final ReentrantLock l = lock;
        l.lock();
        try {
            if (count == buffer.length) {
                return -1;
            }
            // After drainAll only a key frame passes here. Once one is appended the flag clears,
            // and later non-key frames are accepted again.
            if (needKeyFrame && !frame.keyFrame) {
                return -2;
            }
            needKeyFrame = false;
            append(frame);
        } finally {
            l.unlock();
        }
        return 0;
    }


    /**
     * 获取并删除队列头元素，若队列为空则返回null
     */
    public EncodedFrame poll() {
        final ReentrantLock l = lock;
        l.lock();
        try {
            if (count == 0) {
                return null;
            }
            return pop();
        } finally {
            l.unlock();
        }
    }

    /**
     * 取出并删除当前队列的全部元素，此后只接受关键帧
     */
    public List drainAll() {
        List data;
        final ReentrantLock l = lock;
        l.lock();
        try {
            data = new ArrayList<>(count);
            if (count > 0) {
                final Object[] items = buffer;
                int next = head;
                // A do-while is needed because a full queue has head == tail. With count 10 and
                // head = tail = 3, it visits slots 3..9 and then 0..2 before stopping. A plain
                // while loop would copy nothing.
                do {
                    data.add(items[next]);
                    items[next] = null;
                    ++next;
                    if (next == items.length) {
                        next = 0;
                    }
                } while (next != tail);
                head = tail;
                count = 0;
            }
            needKeyFrame = true;
        } finally {
            l.unlock();
        }
        return data;
    }
}
