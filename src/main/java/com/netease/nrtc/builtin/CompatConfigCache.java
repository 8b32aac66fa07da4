/*
 * Serves parameter values from a fixed set of four built-in defaults kept in a nested store:
 * presence checks see every seeded key whatever the mode, but values come back only after setMode
 * has chosen mode 1 or 3.
 */
package com.netease.nrtc.builtin;

import com.netease.nrtc.compat.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

public class CompatConfigCache extends CompatItem{
    private ConfigStore store;

    public CompatConfigCache(CompatConfig config) {
        super(config);
        store = new ConfigStore();
        init();
    }

    public void init() {

    }

    @Override
    public Object getValue(String paramName) {
        // Unknown keys and known keys under an unreadable mode both give null here, so only
        // containsValue tells them apart.
        return store.has(paramName)?store.lookup(paramName):null;
    }

    public void setMode(int mode) {
        store.mode = mode;
    }

    @Override
    public boolean containsValue(String paramName) {
        return store.has(paramName);
    }


    static class ConfigStore {
        /**
         * Starts at 0, which is unreadable, so lookups return null until setMode stores 1 or 3.
         */
        private int mode;
        private Map entries = new HashMap();

        ConfigStore() {
            entries.put(ConfigKeys.APM_FIXGAIN1.key,1.0f);
            entries.put(ConfigKeys.APM_FIXGAIN2.key,1.0f);
            entries.put(ConfigKeys.AEC_TYPE.key,0);
            entries.put(ConfigKeys.NS_LEVEL.key,0);
        }

        private boolean isReadable() {
            return mode == 1 || mode == 3;
        }

        boolean has(String key) {
            return entries.containsKey(key);
        }

        Object lookup(String key) {
            return isReadable()?entries.get(key):null;
        }
    }

}
