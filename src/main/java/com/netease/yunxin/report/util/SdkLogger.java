/*
 * Routes SDK log lines to a callback registered per sdk type, or to android.util.Log when there is
 * none. Every tag is prefixed with "Report_SDK_LOG_".
 */
package com.netease.yunxin.report.util;

import android.text.TextUtils;
import android.util.Log;

import com.netease.yunxin.report.sdk.ReportComponent;

import java.util.HashMap;

/**
 * sdk log help class
 */
public final class SdkLogger {


    private static ReportComponent.LogCallback getCallback(String component) {
        return callbacks.get(component);
    }

    /**
     * Keyed by sdk type. Registering again with the same type replaces the earlier callback.
     */
    private static final HashMap<String, ReportComponent.LogCallback> callbacks = new HashMap<>();

    public static void register(ReportComponent component) {
        // A component with an empty sdk type or no callback is ignored, so its logs keep going to
        // android.util.Log.
        if (TextUtils.isEmpty(component.getSdkType()) || component.getLogCallback() == null) {
            return;
        }
        callbacks.put(component.getSdkType(), component.getLogCallback());
    }

    public static void unregister(ReportComponent component) {
        if (TextUtils.isEmpty(component.getSdkType())) {
            return;
        }
        callbacks.remove(component.getSdkType());
    }


    /**
     * logInfo and logError differ only in the level they pass and in the Log method used as the
     * fallback.
     */
    public static void logInfo(String component, String tag, String msg) {
        ReportComponent.LogCallback callback = getCallback(component);
        if (callback != null) {
            callback.log(Log.INFO, "Report_SDK_LOG_" + tag, msg);
        } else {
            Log.i("Report_SDK_LOG_" + tag, msg);
        }
    }

    public static void logError(String component, String tag, String msg) {
        ReportComponent.LogCallback callback = getCallback(component);
        if (callback != null) {
            callback.log(Log.ERROR, "Report_SDK_LOG_" + tag, msg);
        } else {
            Log.e("Report_SDK_LOG_" + tag, msg);
        }
    }


}
