/*
 * Holds one source of compatibility values in three concurrent maps. merge fills defaults and
 * extras, and reload rebuilds the current map from them, which getValue, containsValue and
 * loadSection then read. Items compare and test equal through their CompatConfig, so a registry
 * can order them and treat two items with equal configs as the same.
 */
package com.netease.nrtc.builtin;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CompatItem implements Comparable {
    private final Map current = new ConcurrentHashMap();
    private final Map defaults = new ConcurrentHashMap();
    private final Map extras = new ConcurrentHashMap();
    private final CompatConfig info;

    CompatItem(CompatConfig compatConfig) {
        this.info = compatConfig;
        if (this.info == null) {
            throw new NullPointerException("Illegal compat with null compat info");
        }
    }

    public Object getValue(String str) {
        if (StringUtils.isNotEmpty(str)) {
            return this.current.get(str);
        }
        return null;
    }

    /**
     * z selects the target store: true for extras, false for defaults. Null or empty maps are
     * ignored, and existing keys are overwritten.
     */
    void merge(Map map, boolean z) {
        if (map != null && !map.isEmpty()) {
            if (z) {
                this.extras.putAll(map);
            } else {
                this.defaults.putAll(map);
            }
        }
    }

    /**
     * Clearing first drops values that are no longer in defaults or extras. Extras are applied
     * after defaults, so they win on shared keys, and they are skipped entirely when z is false.
     */
    public void reload(boolean z) {
        this.current.clear();
        this.current.putAll(this.defaults);
        StringBuilder sb = new StringBuilder("reload ");
        sb.append(this.info.name);
        sb.append(". default has ");
        sb.append(this.current.size());
        sb.append(" items");
        if (z) {
            this.current.putAll(this.extras);
            sb.append(", extra has ");
            sb.append(this.extras.size());
            sb.append(" items.");
        }
        Trace.i("Compat", sb.toString());
    }

    public CompatConfig getInfo() {
        return this.info;
    }

    public boolean containsValue(String str) {
        return StringUtils.isNotEmpty(str) && this.current.containsKey(str);
    }

    /**
     * Treats the value under the key as a nested map, verifies it with the config's section parser
     * and copies the surviving entries into current. There they override same-named keys until the
     * next reload. If the value is not a Map, the cast throws, and that exception, like any other,
     * is swallowed.
     */
    public void loadSection(String str) {
        if (StringUtils.isNotEmpty(str)) {
            try {
                Map map = (Map) this.current.get(str);
                if (map != null) {
                    Map loaded = this.info.sectionParser.verifyAll(map);
                    if (loaded != null) {
                        this.current.putAll(loaded);
                        Trace.i("Compat", "load " + this.info.name + "[" + str + "], has " + loaded.size() + " items");
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public int compareTo(Object obj) {
        // Ordering is delegated entirely to CompatConfig.compareTo.
        return getInfo().compareTo(((CompatItem) obj).getInfo());
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || ((obj instanceof CompatItem) && this.info.equals(((CompatItem) obj).info));
    }
}
