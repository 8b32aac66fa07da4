package com.netease.nrtc.builtin;

/**
 * Makes the compat items that read a local config file or a config server.
 */
public final class ConfigSource {
    private ConfigSource() {
    }

    /**
     * Builds a loader for the config file at filePath; unlike the remote variant it takes no url,
     * cache directory or refresh interval.
     */
    public static CompatItem create(String filePath, CompatConfig config) {
        return new FileCompatLoader(filePath, config);
    }

    /**
     * The cached copy in cacheDir is refreshed from url once it is older than refreshIntervalMs.
     */
    public static CompatItem create(String url, String cacheDir, long refreshIntervalMs, CompatConfig config) {
        return new RemoteCompatLoader(url, cacheDir, refreshIntervalMs, config);
    }
}
