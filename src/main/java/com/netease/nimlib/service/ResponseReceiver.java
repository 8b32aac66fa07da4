/*
 * A broadcast receiver that both sends and handles an awake signal: sendAwakeBroadcast addresses
 * an intent straight to this receiver class, and onReceive logs the arrival and hands control to
 * TaskDispatcher's processUiAwake.
 */
package com.netease.nimlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.log.Logger;

/**
 * 响应Push进程Ui唤醒请求
 */
public class ResponseReceiver extends BroadcastReceiver {

    /**
     * 发送唤醒Ui进程广播请求
     *
     * @param context context
     */
    public static void sendAwakeBroadcast(Context context) {
        // A null context cannot address or send the intent, so the call only logs a warning and
        // returns.
        if (context == null) {
            Logger.warn("Push awake UI by Broadcast failed, as context is null");
            return;
        }
        // The explicit component means this receiver is the only target of the broadcast.
        Intent intent = new Intent(context, ResponseReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any throwable from dispatch is caught and dropped, so onReceive never throws.
        try {
            Logger.info("Push awake UI by Broadcast success, UI process run!");
            TaskDispatcher.getInstance().processUiAwake();
        } catch (Throwable ignore) {
        }
    }
}
