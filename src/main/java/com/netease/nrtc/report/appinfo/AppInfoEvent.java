/*
 * Builds a one-off description of the app and device and sends it at once through
 * ImmediatelyEventReporter, with a retry count of 4. Every field is read only when toJson runs,
 * from EngineConfig2, DeviceInfo, Build and SystemInfo.
 */
package com.netease.nrtc.report.appinfo;

import android.os.Build;

import com.netease.nrtc.compat.DeviceInfo;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.SystemInfo;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoEvent extends AbsEvent {
    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }

    @Override
    public int retryCount() {
        return 4;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("app_key", EngineConfig2.appKey);
        object.put("sdk_ver", "5.0.0");
        // No separator is added, so release "10" gives "Android10".
        object.put("platform", "Android" + Build.VERSION.RELEASE);
        object.put("compat_id", DeviceInfo.get(EngineConfig2.appContext).compatId());
        object.put("app_name", DeviceInfo.get(EngineConfig2.appContext).appName());
        object.put("pkg_name", DeviceInfo.get(EngineConfig2.appContext).pkgName());
        // os_ver carries the API level as a string, for example "29", while platform carries the
        // release name.
        object.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        object.put("manufacturer", Build.MANUFACTURER);
        object.put("model", Build.MODEL);
        object.put("system", SystemInfo.getOsInfo());
        return object;
    }
}
