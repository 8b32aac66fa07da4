/*
 * Loads compatibility parameters from a local config file and merges its "default" section into
 * this item, using a serialized cache file beside the source to skip parsing. The constructor runs
 * prepare once. prepare first tries the cache and returns early if the cache's stored timestamp
 * matches the source file's modification time. Otherwise it parses the source, merges the result
 * and rewrites the cache. Each failure is logged and leaves the item with whatever was merged so
 * far.
 */
package com.netease.nrtc.builtin;

import android.os.SystemClock;

import com.netease.nrtc.config.ConfigParser;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class FileCompatLoader extends CompatItem {

    private final ConfigParser parser;
    private final String configName;
    private final String filePath;

    FileCompatLoader(String filePath, CompatConfig config) {
        super(config);

        this.filePath = filePath;
        this.parser = config.parser;
        this.configName = config.name;

        prepare();
    }

    public void prepare() {
        if (parser == null) {
            Trace.e("Compat", "prepare " + configName + " config error: no parser!");
            return;
        }

        if (StringUtils.isBlank(filePath)) {
            Trace.e("Compat", "prepare " + configName + " config error: file path is blank!");
            return;
        }

        final long start = SystemClock.elapsedRealtime();
        final File file = new File(filePath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            Trace.e("Compat", "prepare " + configName + " config error: file error!");
            return;
        }

        // the cache holds the source file's modification time followed by the parsed map
        final File cache = new File(file.getParentFile(), configName + "_config");
        // A missing or unreadable cache is not an error; control drops to the parse-and-rewrite
        // path below.
        if (cache.exists() && cache.isFile() && cache.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cache));
                final long modified = ois.readLong();
                // A mismatch skips the return, for example after the source file is edited and its
                // timestamp moves, so the finally closes the stream and the file is reparsed.
                if (file.lastModified() == modified) {
                    //noinspection unchecked
                    Map<String, Map> compat = (Map<String, Map>) ois.readObject();
                    if (compat != null) {
                        // Only the "default" section is merged; any other top-level sections stay
                        // in the cache but are ignored here.
                        Map<String, Object> kvs = compat.get("default");
                        if (kvs != null) {
                            merge(kvs, false);
                        }
                    }
                    Trace.i("Compat", "prepare " + configName + " config from cache used " +
                            (SystemClock.elapsedRealtime() - start) + " ms");
                    return;
                }
            } catch (IOException | ClassNotFoundException e) {
                // A corrupt cache is removed and execution continues to the parse path, which
                // writes a fresh one.
                cache.delete();
                Trace.e("Compat", "prepare " + configName + " config from cache error: exception " + e.getMessage());
            } finally {
                StreamUtils.closeQuietly(ois);
            }
        }

        ObjectOutputStream oos = null;
        try {
            Map<String, Map> compat = parser.parse(filePath);
            if (compat != null) {
                Map<String, Object> kvs = compat.get("default");
                if (kvs != null) {
                    merge(kvs, false);
                }
            }

            if (cache.exists()) {
                cache.delete();
            }
            oos = new ObjectOutputStream(new FileOutputStream(cache));
            // Written in the order the read above expects: the timestamp as a long, then the map.
            oos.writeLong(file.lastModified());
            // A null parse result is stored too; on the next load the timestamp matches,
            // readObject yields null, and nothing is merged and nothing is reparsed.
            oos.writeObject(compat);
            oos.flush();
            Trace.i("Compat", "prepare " + configName + " config from file used " +
                    (SystemClock.elapsedRealtime() - start) + " ms");
        } catch (IOException e) {
            Trace.e("Compat", "prepare " + configName + " config from file error: " + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(oos);
        }
    }
}
