package com.netease.nimlib.invoke;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.RequestCallback;

/**
 * One service call, from the moment it is made until its outcome is known. The outcome is kept,
 * so a callback set late still gets it; callbacks run on the main thread. Code 200 is success.
 */
public class Transaction {

    private final String name;
    private RequestCallback callback;
    private boolean done;
    private int code;
    private Object result;

    public Transaction(String name) {
        this.name = name;
    }

    /**
     * With the outcome already known, the callback is delivered at once; otherwise setResult
     * delivers it.
     */
    public void setCallback(RequestCallback callback) {
        synchronized (this) {
            this.callback = callback;
            if (!done) {
                return;
            }
        }
        deliver();
    }

    /** The first outcome wins; later ones are ignored. */
    public void setResult(int code, Object result) {
        synchronized (this) {
            if (done) {
                return;
            }
            // done is set under the lock, so only the first setResult delivers.
            done = true;
            this.code = code;
            this.result = result;
        }
        deliver();
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        // Read under the lock and posted outside it. code and result never change after done, so
        // the runnable sees them as set.
        final RequestCallback target;
        synchronized (this) {
            target = callback;
        }
        if (target == null) {
            return;
        }
        // Always posted, never called inline, even when the caller is on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any code other than 200 goes to onFailed, and the result is dropped.
                if (code == 200) {
                    target.onSuccess(result);
                } else {
                    target.onFailed(code);
                }
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
