/*
 * Runs one daemon thread, started on the first execute, that repeats three steps: select, handle
 * the ready keys, then drain the task queue and run the due scheduled tasks. Other threads hand
 * work in through execute, which wakes the selector; schedule posts its add as a task, so the
 * scheduled queue is touched only on the loop thread. shutdown sets a flag that ends the loop,
 * which then closes the selector; tasks still queued are not run.
 */
package com.netease.nimlib.message.pipeline.handler;

import android.os.SystemClock;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.pipeline.channel.Channel;
import com.netease.nimlib.message.pipeline.channel.NioSocketChannel;
import com.netease.nimlib.message.pipeline.channel.ScheduledTask;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * The event loop of the channels: one thread that waits on a selector, then handles the ready
 * channels, the queued tasks and the scheduled tasks that are due. Deadlines are on the
 * SystemClock.elapsedRealtime clock; the wait is capped so that a deadline is seen soon after the
 * clock passes it.
 */
public class EventExecutor implements Executor {

    /**
     * Cap in milliseconds on one select.
     */
    private static final long MAX_WAIT = 100;

    /**
     * Concurrent, since any thread may add while the loop polls.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Not thread-safe, and only the loop thread uses it.
     */
    private final PriorityQueue<ScheduledTask> scheduled = new PriorityQueue<>();
    private volatile Selector selector;
    private volatile Thread thread;
    private volatile boolean shutdown;

    public EventExecutor() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void execute(Runnable task) {
        // Once shut down, nothing more is accepted; a task added just before the flag is set may
        // still never run.
        if (shutdown) {
            throw new RejectedExecutionException("event loop is shut down");
        }
        tasks.add(task);
        startThread();
        // On the loop itself no wakeup is needed, since the next pass sees a non-empty queue and
        // uses selectNow.
        if (!inEventLoop()) {
            selector.wakeup();
        }
    }

    public void schedule(final ScheduledTask task) {
        execute(new Runnable() {
            @Override
            public void run() {
                scheduled.add(task);
            }
        });
    }

    public boolean inEventLoop() {
        return Thread.currentThread() == thread;
    }

    public Selector getSelector() {
        return selector;
    }

    /** Moves every valid registration to a new selector. Must run on the loop. */
    public void rebuildSelector() {
        // Each valid key is cancelled and its channel is registered again on the new selector with
        // the same interest ops and attachment; the channel is then given its new key. On an
        // IOException the error is logged and the selector field is not swapped.
        Selector old = selector;
        try {
            Selector fresh = Selector.open();
            for (SelectionKey key : old.keys()) {
                if (key.isValid()) {
                    Channel channel = (Channel) key.attachment();
                    int ops = key.interestOps();
                    key.cancel();
                    ((NioSocketChannel) channel).setSelectionKey(key.channel().register(fresh, ops, channel));
                }
            }
            selector = fresh;
            old.close();
        } catch (IOException e) {
            Logger.e("socket", "rebuild selector failed: " + e);
        }
    }

    public void shutdown() {
        shutdown = true;
        selector.wakeup();
    }

    /**
     * Synchronized so that two threads calling execute at once cannot both see null and start two
     * loops.
     */
    private synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "NIM-socket");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void loop() {
        while (!shutdown) {
            try {
                long wait = MAX_WAIT;
                ScheduledTask next = scheduled.peek();
                if (next != null) {
                    // Examples: a deadline 30 ms ahead gives max(1, min(100, 30)) = 30; one
                    // already 5 ms past gives max(1, -5) = 1. The floor of 1 matters because
                    // select(0) would block with no timeout.
                    wait = Math.max(1, Math.min(wait, next.getDeadline() - SystemClock.elapsedRealtime()));
                }
                if (tasks.isEmpty()) {
                    selector.select(wait);
                } else {
                    selector.selectNow();
                }
                processSelectedKeys();
                runTasks();
                runScheduledTasks();
            } catch (Throwable t) {
                Logger.e("socket", "event loop error: " + t);
            }
        }
        try {
            selector.close();
        } catch (IOException ignored) {
        }
    }

    private void processSelectedKeys() {
        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
        while (keys.hasNext()) {
            SelectionKey key = keys.next();
            // The selector does not clear its selected set itself; without this remove, the same
            // key would be handled again after the next select.
            keys.remove();
            NioSocketChannel channel = (NioSocketChannel) key.attachment();
            try {
                if (key.isConnectable()) {
                    // After the pipeline finishes the connect, OP_CONNECT is dropped if the key is
                    // still valid, since a failed connect may have cancelled it. The key is then
                    // left for the next pass.
                    channel.getPipeline().finishConnect();
                    if (key.isValid()) {
                        key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                    }
                    continue;
                }
                if (key.isWritable()) {
                    // flushing asks for OP_WRITE again if the socket is still full
                    key.interestOps(SelectionKey.OP_READ);
                    channel.getIo().flushPending();
                }
                // Checked again because the write flush may have invalidated the key.
                if (key.isValid() && key.isReadable()) {
                    channel.read();
                }
            } catch (CancelledKeyException e) {
                // A key cancelled while it was being handled ends the channel.
                channel.disconnect();
            }
        }
    }

    private void runTasks() {
        Runnable task;
        // Drains until empty, including tasks added while it runs; each task's error is logged so
        // the rest still run.
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.e("socket", "task error: " + t);
            }
        }
    }

    private void runScheduledTasks() {
        long now = SystemClock.elapsedRealtime();
        // Runs every task whose deadline is now or earlier, taking the queue's head each time; a
        // cancelled task is dropped without running.
        while (!scheduled.isEmpty() && scheduled.peek().getDeadline() <= now) {
            ScheduledTask task = scheduled.poll();
            if (!task.isCancelled()) {
                task.run();
            }
        }
    }
}
