package com.netease.nim.chatroom.demo;

import android.app.Application;

/**
 * The classroom app's process start.
 */
public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
