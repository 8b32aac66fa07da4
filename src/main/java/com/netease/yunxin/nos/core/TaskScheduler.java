/*
 * Holds one process-wide scheduler whose single daemon worker thread, named upload_worker, is made
 * on the first init call.
 */
package com.netease.yunxin.nos.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The upload library's worker thread, started when the library is set up.
 */
public final class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private ExecutorService executor;

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        // Checked under the lock, so repeated or concurrent init calls create just one executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "upload_worker");
                thread.setDaemon(true);
                return thread;
            });
        }
    }
}
