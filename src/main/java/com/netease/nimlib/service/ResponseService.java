package com.netease.nimlib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.netease.nimlib.biz.TaskDispatcher;

/**
 * The service the push side starts to wake the UI side; once started, the UI side takes what the
 * push side holds.
 */
public class ResponseService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, ResponseService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskDispatcher.getInstance().processUiAwake();
        // Stops once the wake-up is handled; START_NOT_STICKY keeps the system from restarting it
        // after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding gets no binder.
        return null;
    }
}
