/*
 * Wraps Android Handler and Looper calls so work can run on the main thread or on any handler's
 * thread: posted, delayed, or run at once when the caller is already there. runOnThreadBlocking
 * uses awaitUninterruptibly to wait for posted work. The await and join helpers absorb interrupts
 * while waiting but set the thread's interrupt flag again before returning, so callers still see
 * it.
 */
package com.netease.yunxin.base.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for running work on Handler threads and for waiting without being interrupted.
 */
public final class ThreadUtils {
    private static Handler uiHandler;

    private ThreadUtils() {
    }

    /**
     * The main-thread handler is made once, on first use; synchronized keeps two threads from each
     * making one.
     */
    public static synchronized Handler getUiThreadHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    /**
     * Throws IllegalStateException when not called on the main thread.
     */
    public static void checkIsOnUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Runs at once when already on the handler's thread, else posts.
     */
    public static void runOnThread(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void runOnThreadDelay(Handler handler, Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnThread(getUiThreadHandler(), runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMs) {
        getUiThreadHandler().postDelayed(runnable, delayMs);
    }

    /**
     * Runs on the handler's thread and returns when done; an exception thrown there is thrown
     * here.
     */
    public static void runOnThreadBlocking(Handler handler, Runnable runnable) {
        // Running inline on the handler's own thread is required here: posting and then waiting
        // there would block the only thread that could run the task, so the latch would never
        // count down.
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
            return;
        }
        // The one-slot array lets the lambda hand an exception back to this thread, since a lambda
        // can only capture effectively final locals.
        final RuntimeException[] error = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                error[0] = e;
            }
            done.countDown();
        });
        awaitUninterruptibly(done);
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * Removes the handler's pending callbacks and messages posted with this token.
     */
    public static void removeRunnableOnThreadWithToken(Handler handler, Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false when the latch did not reach zero within timeoutMs.
     */
    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        // The deadline is fixed once, so a retry after an interrupt waits only for the time left,
        // and Math.max keeps that wait at zero once the deadline has passed. For example, with 500
        // ms and an interrupt at 200 ms, the next await gets about 300 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        boolean result = false;
        while (true) {
            try {
                result = latch.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Returns false when the thread is still alive after timeoutMs.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        // Each interrupt recomputes what is left of the budget, and the loop ends when none
        // remains; the result comes from isAlive, not from how the wait ended.
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static String getThreadInfo() {
        Thread thread = Thread.currentThread();
        return "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
    }
}
