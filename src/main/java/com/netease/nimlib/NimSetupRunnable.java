/*
 * Runnable that passes its stored context to NimClientContext.setupSdk when run, with no waiting
 * or signalling around it.
 */
package com.netease.nimlib;

import android.content.Context;

/**
 * 执行 SDK 的设置流程
 */
final class NimSetupRunnable implements Runnable {

    final Context context;

    NimSetupRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        NimClientContext.setupSdk(context);
    }
}
