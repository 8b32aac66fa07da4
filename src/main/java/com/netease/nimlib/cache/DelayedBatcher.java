/*
 * Collects lists of items and hands them to onFlush in batches, flushing no more than about once
 * per delayMillis. add posts its work to a named handler thread. There the items are appended to
 * pending, and the code either flushes at once, when the last flush is at least delayMillis old,
 * or schedules flushTask once. flush drains pending and stamps lastFlushTime.
 */
package com.netease.nimlib.cache;

import android.os.Handler;

import com.netease.nimlib.thread.executor.ThreadManager;
import com.netease.nimlib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DelayedBatcher {

    public abstract void onFlush(List items);

    private Handler handler;

    private final String threadName;

    List pending = new CopyOnWriteArrayList();
    long lastFlushTime = 0L;
    boolean scheduled = false;
    final int delayMillis;

    public DelayedBatcher(int delayMillis, String threadName) {
        this.delayMillis = delayMillis;
        this.threadName = threadName;
    }

    Runnable flushTask = new Runnable() {

        @Override
        public void run() {
            // Removes any other queued copy of this task before flushing, so one delayed flush
            // stands for the whole batch.
            getHandler().removeCallbacks(flushTask);
            flush();
            scheduled = false;
        }
    };

    public final void flush() {
        List dumpItems = new ArrayList();
        dumpItems.addAll(pending);
        pending.clear();

        // An empty drain skips onFlush and leaves lastFlushTime unchanged, so the next add is
        // judged against the older flush time.
        if (dumpItems.isEmpty()) {
            return;
        }

        onFlush(dumpItems);
        lastFlushTime = TimeUtil.now();
    }

    final Handler getHandler() {
        if (handler == null) {
            handler = ThreadManager.getInstance().getHandler(threadName);
        }
        return handler;
    }

    public void reset() {
        getHandler().removeCallbacks(flushTask);
        // Cleared so that the next getHandler asks ThreadManager again and builds a new Handler.
        handler = null;
        pending.clear();
        lastFlushTime = 0L;
        scheduled = false;
    }

    public void add(final List items) {
        if (items != null && !items.isEmpty()) {
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    pending.addAll(items);

                    // Example: with delayMillis 500 and the last flush at 1000, items added at
                    // 1200 wait in pending, and the scheduled flush runs near 1700. Because
                    // lastFlushTime starts at 0, the first add flushes at once.
                    if (TimeUtil.now() - lastFlushTime >= delayMillis) {
                        // if no flush happened within the batch period,
                        // then handle the items immediately.
                        flush();
                    } else {
                        if (!scheduled) {
                            getHandler().postDelayed(flushTask, delayMillis);
                            scheduled = true;
                        }
                    }
                }
            });
        }
    }
}
