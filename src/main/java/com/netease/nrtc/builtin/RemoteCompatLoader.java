/*
 * Applies compatibility parameters from a locally cached copy of a remote config, and refreshes
 * that cache in a background thread when it is stale. prepare, run by the constructor, merges the
 * cache's "default" section and, if the version and name checks pass, its "extra" section, then
 * may start download. download makes a conditional HTTP request; on new content it writes a temp
 * file and renames it over the cache, so fetched values apply only on a later prepare. A lock on
 * the class object guards cache reads, the rename and timestamp updates.
 */
package com.netease.nrtc.builtin;

import com.netease.nrtc.config.ConfigParser;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RemoteCompatLoader extends CompatItem {

    private final String url;
    private final String cacheDir;
    private final long refreshIntervalMs;

    private final ConfigParser parser;
    private final String configName;

    RemoteCompatLoader(String url, String cacheDir, long refreshIntervalMs, CompatConfig config) {
        super(config);

        this.url = url;
        this.cacheDir = cacheDir;
        this.refreshIntervalMs = refreshIntervalMs;
        this.parser = config.parser;
        this.configName = config.name;

        prepare();
    }

    private void download(final File cache, final String etag) {
        ObjectOutputStream oos = null;
        try {
            final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(5000);
            // A stored ETag is sent as If-None-Match so the server can reply 304 instead of
            // resending the whole config.
            if (StringUtils.isNotEmpty(etag)) {
                urlConnection.setRequestProperty("If-None-Match", etag);
                Trace.i("Compat", "request new " + configName + " compat from server(" + etag + ")");
            }
            final int code = urlConnection.getResponseCode();

            // New content goes to a uniquely named temp file first and is renamed into place under
            // the class lock, so prepare never reads a half-written cache.
            final File tmp = new File(cache.getParentFile(), "config_temp_" + System.currentTimeMillis());
            if (code == HttpURLConnection.HTTP_OK) {
                Map<String, Map> compat = parser.parse(urlConnection.getInputStream());
                final String etag2 = urlConnection.getHeaderField("ETag");
                urlConnection.disconnect();
                // An empty map is treated as a failed fetch, and the existing cache is left as it
                // was.
                if (compat.isEmpty()) {
                    Trace.i("Compat", "prepare " + configName + " config from server: flush error");
                    return;
                }

                tmp.deleteOnExit();

                oos = new ObjectOutputStream(new FileOutputStream(tmp));
                // Header order must match the reads in prepare: engine version code, ETag, then
                // the map.
                oos.writeInt(IRtcEngine.versionCode());
                // writeUTF rejects null, so a missing ETag is stored as an empty string, which
                // later leaves out the If-None-Match header.
                oos.writeUTF(etag2 == null ? "" : etag2);
                oos.writeObject(compat);
                oos.flush();

                boolean rename;
                synchronized (RemoteCompatLoader.class) {
                    cache.deleteOnExit();
                    rename = tmp.renameTo(cache);
                }
                Trace.i("Compat", "prepare " + configName + " config from server: updated (" + etag2 + ") , rename : " + rename);
            } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                synchronized (RemoteCompatLoader.class) {
                    // prepare reads the cache's modification time as lastModified, so a 304
                    // restarts the refresh interval without rewriting any content.
                    cache.setLastModified(System.currentTimeMillis());
                }
                Trace.i("Compat", "prepare " + configName + " config from server: unmodified");
            } else {
                Trace.i("Compat", "prepare " + configName + " config from server: http error code " + code);
            }
        } catch (Exception e) {
            Trace.e("Compat", "prepare " + configName + " config from server: " + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(oos);
        }
    }

    public void prepare() {
        if (parser == null) {
            Trace.e("Compat", "prepare " + configName + " config error: no parser!");
            return;
        }

        if (StringUtils.isBlank(url)) {
            Trace.e("Compat", "prepare " + configName + " config error: url is blank!");
            return;
        }

        if (StringUtils.isBlank(cacheDir)) {
            Trace.e("Compat", "prepare " + configName + " config error: cache path is blank!");
            return;
        }

        final File cache = new File(cacheDir, configName + "_config");

        // These defaults stand when no cache is read: with lastModified 0 the interval below
        // equals the current epoch milliseconds, so a refresh starts unless refreshIntervalMs is
        // larger.
        long lastModified = 0;
        String etag = null;
        int version = 0;

        Map<String, Map> compat = null;

        synchronized (RemoteCompatLoader.class) {
            if (cache.exists() && cache.isFile() && cache.canRead()) {
                ObjectInputStream ois = null;
                try {
                    final long time = System.currentTimeMillis();
                    ois = new ObjectInputStream(new FileInputStream(cache));

                    version = ois.readInt();
                    etag = ois.readUTF();
                    //noinspection unchecked
                    compat = (Map<String, Map>) ois.readObject();
                    lastModified = cache.lastModified();
                    Trace.i("Compat", "prepare " + configName + " config from cache used " +
                            (System.currentTimeMillis() - time) + " ms");
                } catch (Exception e) {
                    Trace.e("Compat", "prepare " + configName + " config from cache error:" + e.getMessage());
                    // A cache that fails to deserialize is deleted, and nothing is merged from it
                    // below.
                    cache.delete();
                } finally {
                    StreamUtils.closeQuietly(ois);
                }
            }
        }

        boolean hasGray = false;
        if (compat != null) {
            Map<String, Object> kvs;
            kvs = compat.get("default");
            if (kvs != null) {
                merge(kvs, false);
            }

            // Extra values apply only when the cache was written by the current engine version and
            // the config is named "official"; a cache from another version gives only its
            // defaults.
            kvs = compat.get("extra");
            // 版本未变且命中灰度时应用额外的参数
            if (kvs != null && !kvs.isEmpty() && version == IRtcEngine.versionCode()
                    && configName.equals("official")) {
                merge(kvs, true);
                hasGray = true;
            }
        }

        final long interval = System.currentTimeMillis() - lastModified;
        // Example: with refreshIntervalMs 3600000 and a cache touched two hours ago, interval is
        // 7200000 and a refresh starts; applying extra values also forces a refresh on every
        // prepare.
        boolean renew = interval > refreshIntervalMs || version != IRtcEngine.versionCode() || hasGray;
        Trace.i("Compat", configName + " compat need refresh ? (interval=" + interval +
                ", lastVer=" + version + ", currentVer=" + IRtcEngine.versionCode() + ", gray=" + hasGray + ")");
        if (renew) {
            final String tag = etag;
            // prepare returns without waiting; the download only updates the cache file, so its
            // values are merged on a later prepare, not into this item.
            new Thread(() -> downloadInBackground(cache, tag)).start();
        }
    }

    private void downloadInBackground(final File cache, final String etag) {
        download(cache, etag);
    }
}
