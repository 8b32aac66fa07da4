/*
 * Holds one process-wide instance that merges compatibility settings from several sources into a
 * registry and answers typed lookups from it. init drops any previous instance, reads device
 * details, hands device-derived group names to the shared JSON loader, then registers an overwrite
 * cache, an optional local file, an optional official URL and the built-in set, in that order.
 * Later calls can add another file or custom URL, reload for gray release, or pass stuck levels to
 * the primary cache. Until init runs, and after release, reads give the default, null or false.
 */
package com.netease.nrtc.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nrtc.compat.ConfigKeys.ConfigKey;
import com.netease.nrtc.builtin.BuiltinCompat;
import com.netease.nrtc.builtin.CompatConfig;
import com.netease.nrtc.builtin.CompatConfigCache;
import com.netease.nrtc.builtin.ConfigSource;
import com.netease.nrtc.compat2.CompatRegistry;
import com.netease.nrtc.config.JsonConfigParser;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Compatible manager, used to load/check compatible configs
 */
public class CompatManager {
    /**
     * One loader, checked by ConfigKeys.valueProvider, is shared by the local, custom and official
     * configs, so the group names init sets on it apply to all three.
     */
    private static final JsonConfigParser compatLoader = new JsonConfigParser(ConfigKeys.valueProvider);
    /**
     * The overwrite and built-in configs are built with a null parser, unlike the three that use
     * compatLoader.
     */
    private static final CompatConfig OVERWRITE = new CompatConfig("overwrite", 0, null);
    private static final CompatConfig LOCAL = new CompatConfig("local", 1, compatLoader);
    private static final CompatConfig CUSTOM = new CompatConfig("custom", 2, compatLoader);
    private static final CompatConfig OFFICIAL = new CompatConfig("official", 3, compatLoader);
    private static final CompatConfig BUILTIN = new CompatConfig("sdk", 4, null);
    /**
     * Set by init and cleared by release; each static accessor tests it for null before touching
     * the registry.
     */
    private static CompatManager instance = null;
    private final CompatRegistry compatRegistry = new CompatRegistry();
    private final DeviceInfo deviceInfo;

    private CompatManager(Context context) {
        // Device details are read once per instance, so a changed device state is seen only after
        // init runs again.
        deviceInfo = DeviceInfo.from(context);
    }

    /**
     * Boxes defValue, lets getValue choose the stored or default value, then unboxes it; getInt,
     * getString and getBoolean take the same path.
     */
    public static synchronized float getFloat(ConfigKey key, float defValue) {
        return (float) getValue(key, defValue);
    }

    public static synchronized int getInt(ConfigKey key, int defValue) {
        return (int) getValue(key, defValue);
    }

    public static DeviceInfo getDeviceInfo() {
        // Not synchronized; returns null before init or after release.
        return instance != null ? instance.deviceInfo : null;
    }

    /**
     * only non-collection key supported
     */
    public static synchronized Object getValue(ConfigKey key, Object defValue) {
        // With no instance, every key yields its default.
        if (instance == null) {
            return defValue;
        }

        // A collection key holds several entries and is read through getList, so a scalar read of
        // one always gets defValue.
        if (key.collection) {
            return defValue;
        }

        try {
            // A null result means no registered source holds the key; an exception from the lookup
            // also ends in defValue, so no lookup failure reaches the caller.
            Object value = instance.getRegistry().find(key.key);
            return value != null ? value : defValue;
        } catch (Exception e) {
            // fall back to the default value
            return defValue;
        }
    }

    private static String readAppKey(Context context) {
        String result = null;
        try {
            // If the manifest has no meta-data bundle, info.metaData is null and the exception
            // that follows is caught below, leaving the result null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                result = info.metaData.getString("com.netease.nim.appKey");
            }
        } catch (Throwable throwable) {
            // Any failure, including a missing package, only prints the trace and returns null.
            throwable.printStackTrace();
        }
        return result;
    }

    private static String buildQueryString(DeviceInfo info, Context context) {
        // Parameters are built unencoded first; with os O, manufacturer M and empty board, model
        // and uvc id the text is clientType=1&sdkVersion=<version>&os=O&manufacturer=M before the
        // app key and sub-type.
        StringBuilder builder = new StringBuilder();
        builder.append("clientType=1");
        builder.append("&sdkVersion=").append(IRtcEngine.versionName());
        builder.append("&os=").append(info.getOs());
        // Empty device fields are left out instead of being sent as empty parameters.
        if (StringUtils.isNotEmpty(info.getManufacturer())) {
            builder.append("&manufacturer=").append(info.getManufacturer());
        }
        if (StringUtils.isNotEmpty(info.getBoard())) {
            builder.append("&board=").append(info.getBoard());
        }
        if (StringUtils.isNotEmpty(info.getModel())) {
            builder.append("&model=").append(info.getModel());
        }

        if (StringUtils.isNotEmpty(info.getUvcId())) {
            builder.append("&uvcId=").append(info.getUvcId());
        }

        // EngineConfig2.appKey takes precedence. The manifest meta-data is read only when
        // that value is empty.
        String appKey = EngineConfig2.appKey;
        if (StringUtils.isEmpty(appKey)) {
            appKey = readAppKey(context);
        }
        if (StringUtils.isNotEmpty(appKey)) {
            builder.append("&appKey=").append(appKey);
        }

        // Only osType 256 (Watch) and 6 (TV) add a sub-type. Any other value adds nothing.
        switch (EngineConfig2.osType) {
            case 256:
                builder.append("&clientSubType=Watch");
                break;
            case 6:
                builder.append("&clientSubType=TV");
                break;
        }

        Trace.d("Compat", "query string" + "->" + builder.toString());
        String queryString = null;
        try {
            // The whole string is encoded in one pass; if encoding throws, the error is logged and
            // null is returned.
            queryString = URIUtils.encodeQuery(builder.toString(), "UTF-8");
        } catch (Exception e) {
            Trace.e("Compat", e.getMessage());
        }
        return queryString;
    }

    public static synchronized String getString(ConfigKey key, String defValue) {
        return (String) getValue(key, defValue);
    }

    private static List buildCompatKeys(DeviceInfo info) {
        // Group names run from the generic "common" to device ids joined by "#". For manufacturer
        // M, model X, board B, os O and no uvc id the list is common, M, X, B, O, M#X, M#B, B#X,
        // M#B#X, M#B#O, M#B#X#O, eleven names; a uvc id U adds U after B and M#B#X#U before the
        // last, giving thirteen.
        List keys = new LinkedList();
        String uvc = info.getUvcId();
        keys.add("common");
        keys.add(info.getManufacturer());
        keys.add(info.getModel());
        keys.add(info.getBoard());
        if (!StringUtils.isEmpty(uvc)) {
            keys.add(uvc);
        }
        keys.add(info.getOs());
        keys.add(info.getManufacturer() + "#" + info.getModel());
        keys.add(info.getManufacturer() + "#" + info.getBoard());
        keys.add(info.getBoard() + "#" + info.getModel());
        keys.add(info.getManufacturer() + "#" + info.getBoard() + "#" + info.getModel());
        keys.add(info.getManufacturer() + "#" + info.getBoard() + "#" + info.getOs());
        if (!StringUtils.isEmpty(uvc)) {
            keys.add(info.getManufacturer() + "#" + info.getBoard() + "#" + info.getModel() + "#" + info.getUvcId());
        }
        keys.add(info.getManufacturer() + "#" + info.getBoard() + "#" + info.getModel() + "#" + info.getOs());
        return keys;
    }

    /**
     * Not synchronized; ignored before init or when the registry has no primary cache, otherwise
     * the level goes to that cache's setMode.
     */
    public static void reportStuckLevel(int level) {
        if (instance == null) {
            return;
        }

        CompatConfigCache cache = instance.getRegistry().getPrimary();
        if (cache == null) {
            return;
        }

        cache.setMode(level);
    }

    public static synchronized void init(Context context, String url) {
        // Clearing first means a repeated init replaces every source, including those added by
        // loadConfigFile or loadUrl.
        release();
        final long start = SystemClock.elapsedRealtime();
        instance = new CompatManager(context);
        final CompatRegistry registry = instance.getRegistry();
        DeviceInfo info = instance.deviceInfo;
        Trace.i("Compat", "Compat device info -> " + info.toString());
        // Set before any source is registered, since the file, custom and official configs all
        // parse with this one shared loader.
        compatLoader.setGroupNames(buildCompatKeys(info));
        // The overwrite cache is registered first on every init, whichever sources follow.
        registry.add(new CompatConfigCache(OVERWRITE));
        String compatFile = configFilePath(context);
        // A local file is registered only when nrtc.cfg exists as a file in the app's external
        // nrtc_config directory.
        if (!StringUtils.isEmpty(compatFile)) {
            Trace.i("Compat", "register file compat from " + compatFile);
            registry.add(ConfigSource.create(compatFile, LOCAL));
        }
        if (!StringUtils.isEmpty(url)) {
            Trace.i("Compat", "register official compat");
            // The official source is the given url plus the device query string, cached under
            // cacheDirPath.
            registry.add(ConfigSource.create(url + "?" + buildQueryString(info, context),
                    cacheDirPath(context), 86400000L, OFFICIAL));
        }
        Trace.i("Compat", "register builtin compat");
        // The built-in set is always registered last.
        registry.add(new BuiltinCompat(BUILTIN));
        Trace.i("Compat", "compat initialized used " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    public static synchronized void loadConfigFile(String filepath) {
        // Ignored when the path is empty or init has not run; otherwise the file joins the
        // registry as one more LOCAL config.
        if (TextUtils.isEmpty(filepath)) {
            return;
        }

        if (instance == null) {
            return;
        }

        instance.getRegistry().add(ConfigSource.create(filepath, LOCAL));
    }

    public static synchronized void applyReleaseConfig(boolean grayReleased, int audioType) {
        if (instance == null) {
            return;
        }
        // 灰度发布 重新加载兼容配置
        CompatRegistry registry = instance.getRegistry();
        Trace.i("Compat", "load grayReleased:" + grayReleased + ", audioProfile:" + RtcChannelProfile.toString(EngineConfig2.mediaState));
        // Sources are reloaded first, then one profile entry is loaded: audioType 0 selects the
        // voip profile, 1 the music profile, and any other value loads none.
        registry.reload(grayReleased);
        switch (audioType) {
            case 0:
                registry.loadEntry(ConfigKeys.VOIP_PROFILE);
                break;
            case 1:
                registry.loadEntry(ConfigKeys.MUSIC_PROFILE);
                break;
        }
    }

    public static synchronized boolean isEnabled(ConfigKey key) {
        // False before init and for collection keys; otherwise true whenever the registry contains
        // the key, whatever its value.
        return instance != null && !key.collection && instance.getRegistry().contains(key.key);
    }

    public static synchronized boolean getBoolean(ConfigKey key, boolean defValue) {
        return (boolean) getValue(key, defValue);
    }

    /**
     * Get raw key value
     */
    public static synchronized Object getRaw(ConfigKey key) {
        // Unlike getValue, an exception from the lookup is not caught here and reaches the caller.
        if (instance == null || key.collection) {
            return null;
        }

        return instance.getRegistry().find(key.key);
    }

    private static String configFilePath(Context context) {
        String path = null;
        // getExternalFilesDir returns null when external storage is unavailable, and then no local
        // file is used.
        File dir = context.getExternalFilesDir("nrtc_config");
        if (dir != null) {
            File file = new File(dir, "nrtc.cfg");
            // A directory named nrtc.cfg is rejected as well.
            if (file.exists() && file.isFile()) {
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    public static synchronized void release() {
        if (instance != null) {
            // The registry is cleared before the reference is dropped; with no instance the call
            // does nothing.
            instance.getRegistry().clear();
            instance = null;
        }
    }

    public static synchronized void loadUrl(Context context, String url) {
        // Only URLs starting with "http" are accepted; other URLs, and any call before init, are
        // ignored without notice.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            if (instance != null) {
                // Registered as a CUSTOM config, with the same cache directory as the official
                // source.
                instance.getRegistry().add(ConfigSource.create(url, cacheDirPath(context),
                        86400000L, CUSTOM));
            }
        }
    }

    private CompatRegistry getRegistry() {
        return compatRegistry;
    }

    private static String cacheDirPath(Context context) {
        File dir = context.getExternalFilesDir("nrtc_config");
        if (dir == null) {
            // Falls back to the internal cache directory when external storage is unavailable.
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static synchronized List getList(ConfigKey key) {
        if (instance != null) {
            // Unlike the scalar getters, this also serves collection keys; before init it returns
            // null.
            return instance.getRegistry().findAll(key.key);
        }
        return null;
    }
}
