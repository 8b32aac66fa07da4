/*
 * Wraps an Android HandlerThread so tasks can be posted to it or run on it synchronously. start
 * must be called first; until then, and after quit, post returns false and runSync does nothing.
 * Calls made on the looper thread itself run inline instead of being queued. One lock guards the
 * handler and looper.
 */
package com.netease.nrtc.video.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.utils.LooperUtils;

import java.util.concurrent.CountDownLatch;

public class LooperThread {

    private final Object lock = new Object();

    private final String threadName;

    private final int threadPriority;

    private Handler handler;

    private Looper looper;

    public LooperThread(String name) {
        this(name, Process.THREAD_PRIORITY_FOREGROUND);
    }

    public LooperThread(String name, int priority) {
        this.threadName = name;
        this.threadPriority = priority;
    }

    // Runs the task on the handler thread and waits for it; runs it inline when already on that thread.
    public void runSync(Runnable runnable) {
        // When the task is posted, the wait happens after leaving the lock, so a task that calls
        // post on this object can take the lock instead of deadlocking. If posting fails because
        // the looper is quitting, the caller does not wait.
        final CountDownLatch latch = new CountDownLatch(1);
        boolean awaitRun = false;
        synchronized (lock) {
            if (handler != null) {
                if (handler.getLooper().getThread() != Thread.currentThread()) {
                    awaitRun = handler.post(() -> runAndCountDown(runnable, latch));
                } else {
                    try {
                        // An exception from an inline run reaches the caller wrapped in a
                        // RuntimeException.
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        if (awaitRun) {
            ThreadUtils.awaitUninterruptibly(latch);
        }
    }

    private static void runAndCountDown(Runnable runnable, CountDownLatch completion) {
        runnable.run();
        completion.countDown();
    }

    /**
     * Each call creates and starts a new thread; getLooper blocks until that thread's looper is
     * ready.
     */
    public void start() {
        synchronized (lock) {
            HandlerThread thread = new HandlerThread(threadName, threadPriority);
            thread.start();
            looper = thread.getLooper();
            handler = new Handler(thread.getLooper());
        }
    }

    public boolean post(Runnable runnable) {
        synchronized (lock) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                }
                return handler.post(runnable);
            }
            return false;
        }
    }

    /**
     * quitSafely lets already-due messages finish; clearing the handler turns later calls into
     * no-ops, while the looper field keeps its old value.
     */
    public void quit() {
        synchronized (lock) {
            if (looper != null) {
                LooperUtils.quitSafely(looper);
            }
            handler = null;
        }
    }
}
