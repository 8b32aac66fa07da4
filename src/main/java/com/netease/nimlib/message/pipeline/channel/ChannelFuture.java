/*
 * Result holder for one asynchronous channel operation, completed by setSuccess, setFailure or
 * cancel. The future counts as done when result is non-null (including the SUCCESS or CANCELED
 * markers) or when cause is non-null. Listeners are kept in a list guarded by this object's
 * monitor. Notifications run on the pipeline's event loop: directly when already on it, otherwise
 * posted to the executor.
 */
package com.netease.nimlib.message.pipeline.channel;

import com.netease.nimlib.message.pipeline.handler.EventExecutor;
import com.netease.nimlib.net.pipeline.util.ChannelErrors;

import java.util.ArrayList;
import java.util.List;

public class ChannelFuture {

    private Channel channel;
    private EventExecutor executor;

    private static final Result SUCCESS = new Result("SUCCESS");
    private static final Result CANCELED = new Result("CANCELED");

    private Object result;
    private Throwable cause;

    private List listeners;

    public ChannelFuture(Channel channel) {
        this.channel = channel;
        // Captured at construction, so the channel's pipeline must exist before any future is
        // created for it.
        this.executor = channel.getPipeline().getExecutor();
    }

    private void notifyListener(final ChannelFutureListener listener) {
        // A listener added before completion is skipped here and reached later through
        // notifyListeners.
        if (!isDone()) {
            return;
        }

        if (executor.inEventLoop()) {
            listener.operationComplete(this);
            return;
        }
        /** 确保listener始终在eventLoop中运行*/
        ChannelErrors.executeSafely(executor, new Runnable() {
            @Override
            public void run() {
                listener.operationComplete(ChannelFuture.this);
            }
        });
    }

    private void notifyListeners() {
        if (executor.inEventLoop()) {
            runListeners();
            return;
        }
        ChannelErrors.executeSafely(executor, new Runnable() {
            @Override
            public void run() {
                runListeners();
            }
        });
    }

    final void runListeners() {
        List<ChannelFutureListener> snapshot;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            // The copy is taken under the lock, so listeners run without holding it and may add or
            // remove listeners meanwhile.
            snapshot = new ArrayList<ChannelFutureListener>(listeners);
        }

        for (ChannelFutureListener listener : snapshot) {
            listener.operationComplete(this);
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public void addListener(ChannelFutureListener listener) {
        synchronized (this) {
            if (listeners == null) {
                listeners = new ArrayList();
            }

            // Adding the same listener twice is ignored.
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
        notifyListener(listener);
    }

    public void removeListener(ChannelFutureListener listener) {
        if (listeners == null) {
            return;
        }
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public void setSuccess(Object result) {
        // Maps a null result to the SUCCESS marker so isDone still sees the future as done.
        this.result = result == null ? SUCCESS : result;
        cause = null;
        notifyListeners();
    }

    public boolean isDone() {
        return result != null || cause != null;
    }

    /**
     * 判断操作是否成功执行
     * 失败或被取消都算作不成功
     */
    public boolean isSuccess() {
        return cause == null && result != CANCELED;
    }

    /**
     * 取消操作
     *
     * @return 是否成功取消
     */
    public boolean cancel() {
        // Checked again under the lock so two racing cancels cannot both succeed. A completed
        // future is never cancelled.
        if (isDone()) {
            return false;
        }

        synchronized (ChannelFuture.this) {
            if (isDone()) {
                return false;
            }
            result = CANCELED;
        }
        notifyListeners();
        return true;
    }

    public void setFailure(final Throwable cause) {
        this.cause = cause;
        notifyListeners();
    }

    static final class Result {
        String name;

        Result(String name) {
            this.name = name;
        }

        public final String toString() {
            return "ChannelFutureResult " + name;
        }
    }
}
