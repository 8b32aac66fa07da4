package com.netease.nimlib.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.NimClientContext;

/**
 * Where a tap on a message notification leads: the app's launcher activity.
 */
class NotificationComponents {

    static ComponentName getComponentName() {
        Context context = NimClientContext.getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the app has no launcher activity, so callers must handle a notification
        // without a target.
        return launch == null ? null : launch.getComponent();
    }
}
