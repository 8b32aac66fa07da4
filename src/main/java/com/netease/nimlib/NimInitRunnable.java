/*
 * Runnable that initializes the SDK with its stored context, then counts down the client context's
 * initLatch so that threads waiting on it resume only after initSdk has returned.
 */
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.log.Logger;

/**
 * 异步初始化 SDK，完成后释放初始化等待锁
 */
final class NimInitRunnable implements Runnable {

    final Context context;

    NimInitRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        NimClientContext.initSdk(context);
        NimClientContext.getInstance().initLatch.countDown();
        Logger.logInit("async init SDK done!");
    }
}
