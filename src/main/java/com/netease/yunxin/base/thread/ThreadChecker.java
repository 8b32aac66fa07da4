package com.netease.yunxin.base.thread;

/**
 * Checks that calls come from one thread: the creating one, the one that attaches, or after
 * detachThread the next thread that checks.
 */
public class ThreadChecker {
    private Thread thread = Thread.currentThread();

    public void checkIsOnValidThread() {
        // After detachThread, the first thread that checks becomes the owner.
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    public void attachThread() {
        // Replaces any owner, even when called from another thread.
        thread = Thread.currentThread();
    }

    public void detachThread() {
        thread = null;
    }
}
