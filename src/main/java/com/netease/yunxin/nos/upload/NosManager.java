/*
 * Process-wide singleton holding the shared CacheStore, created when InstanceHolder is first
 * loaded. It also keeps a static NetworkClient that getClient creates on its first call and reuses
 * afterwards.
 */
package com.netease.yunxin.nos.upload;

import com.netease.yunxin.nos.core.CacheStore;
import com.netease.yunxin.nos.net.NetworkClient;

public final class NosManager {
    public CacheStore cache;

    private static NetworkClient client = null;

    public static final class InstanceHolder {
        private static NosManager instance = new NosManager();

        public static NosManager getInstance() {
            return instance;
        }
    }

    private NosManager() {
        this.cache = new CacheStore();
    }

    public static NetworkClient getClient() {
        if (client == null) {
            client = new NetworkClient();
        }
        return client;
    }
}
