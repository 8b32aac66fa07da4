/*
 * Looks up how a class is declared in the app's manifest through PackageManager. queryComponent
 * picks the lookup by the class's component type, then applyInfo copies the returned ComponentInfo
 * into a ComponentStatus. isDeclared reduces that result to the found flag.
 */
package com.netease.nimlib.util;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public class ComponentUtils {

    /**
     * 检查某个组件是否在manifest.xml中申明
     */
    public static boolean isDeclared(Context context, Class cls) {
        return queryComponent(context, cls).found;
    }

    /**
     * 查询组件是否申明
     */
    public static ComponentStatus queryComponent(Context context, Class cls) {
        // Starts with found false, which is also what a null class returns.
        ComponentStatus ret = new ComponentStatus();
        if (cls == null) {
            return ret;
        }

        PackageManager pm = context.getPackageManager();
        // The name is resolved against this app's own package, so components of other packages are
        // not found.
        ComponentName cn = new ComponentName(context.getPackageName(), cls.getName());
        try {
            ComponentInfo info = null;
            // A class that is none of the four component types leaves info null, and applyInfo
            // then reports it as not found.
            if (Service.class.isAssignableFrom(cls)) {
                // Every lookup passes the same flag value, 1152.
                info = pm.getServiceInfo(cn, 1152);
            } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                info = pm.getReceiverInfo(cn, 1152);
            } else if (Activity.class.isAssignableFrom(cls)) {
                info = pm.getActivityInfo(cn, 1152);
            } else if (ContentProvider.class.isAssignableFrom(cls)) {
                info = pm.getProviderInfo(cn, 1152);
            }

            ret.applyInfo(info);
        } catch (PackageManager.NameNotFoundException e) {
            // A component missing from the manifest throws here, so it becomes not found instead
            // of failing the call.
            ret.found = false;
        }

        return ret;
    }

    public static class ComponentStatus {
        /**
         * 组件是否申明
         */
        private boolean found = false;
        private boolean enabled;
        private String permission;
        private boolean exported;
        private String processName;

        private String authority;

        /**
         * Private, so instances only come from queryComponent.
         */
        private ComponentStatus() {
        }

        /**
         * 根据ComponentInfo给ComponentStatus赋值
         */
        private void applyInfo(ComponentInfo info) {
            if (info == null) {
                found = false;
                return;
            }

            found = true;
            enabled = info.enabled;
            exported = info.exported;
            processName = info.processName;
            // On Android, receiver lookups return ActivityInfo, so receivers take the activity
            // branch and get their permission; providers record only their authority.
            if (info instanceof ServiceInfo) {
                permission = ((ServiceInfo) info).permission;
            } else if (info instanceof ActivityInfo) {
                permission = ((ActivityInfo) info).permission;
            } else if (info instanceof ProviderInfo) {
                authority = ((ProviderInfo) info).authority;
            }
        }

        public String getProcessName() {
            return processName;
        }

        public String getAuthority() { return authority; }

        public boolean isFound() {
            return found;
        }
    }

}
