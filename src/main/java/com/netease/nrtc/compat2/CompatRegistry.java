/*
 * Keeps an ordered set of CompatItem sources and answers lookups across them. Every access to the
 * item list goes through one lock. add keeps at most one item per equal config, re-sorts by the
 * items' natural order and remembers the last added CompatConfigCache as the primary. find and
 * contains stop at the first item in sorted order that has the key, findAll combines list values
 * from all items, and loadEntry and reload are passed to each item in turn.
 */
package com.netease.nrtc.compat2;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.builtin.CompatConfigCache;
import com.netease.nrtc.builtin.CompatItem;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompatRegistry {
    private final List items = new ArrayList(5);
    private final Object lock = new Object();
    private CompatConfigCache primary;
    
    /**
     * A null array yields an empty registry, and add skips null elements.
     */
    public CompatRegistry(CompatItem... itemArr) {
        if (itemArr != null) {
            for (CompatItem compatItem : itemArr) {
                add(compatItem);
            }
        }
    }
    
    public Object find(String key) {
        Object val = null;
        if (key != null && key.length() > 0) {
            synchronized (this.lock) {
                for (CompatItem item : (List<CompatItem>) this.items) {
                    try {
                        val = item.getValue(key);
                    } catch (ClassCastException e) {
                        Trace.e("Compat", e.getMessage());
                        val = null;
                    }
                    if (val != null) {
                        break;
                    }
                }
            }
        }
        Trace.d("Compat", "find: " + key + " -> " + val);
        return val;
    }
    
    public void clear() {
        synchronized (this.lock) {
            this.items.clear();
            this.primary = null;
        }
    }
    
    public void add(CompatItem compatItem) {
        if (compatItem != null) {
            synchronized (this.lock) {
                // Removing first means an item whose config equals an existing one replaces it
                // instead of duplicating it.
                this.items.remove(compatItem);
                this.items.add(compatItem);
                // Sorting after each add makes find's first-match order follow
                // CompatItem.compareTo, not insertion order.
                Collections.sort(this.items);
                if (compatItem instanceof CompatConfigCache) {
                    this.primary = (CompatConfigCache) compatItem;
                }
            }
        }
    }
    
    public void loadEntry(ConfigKeys.ConfigKey entry) {
        synchronized (this.lock) {
            for (CompatItem compatItem : (List<CompatItem>) this.items) {
                compatItem.loadSection(entry.key);
            }
        }
    }
    
    public void reload(boolean failsafe) {
        synchronized (this.lock) {
            for (CompatItem compatItem : (List<CompatItem>) this.items) {
                compatItem.reload(failsafe);
            }
        }
    }
    
    /**
     * Read without the lock. It holds the last CompatConfigCache added and is null after clear.
     */
    public CompatConfigCache getPrimary() {
        return this.primary;
    }
    
    public boolean contains(String key) {
        if (key != null && key.length() > 0) {
            synchronized (this.lock) {
                for (CompatItem compatItem : (List<CompatItem>) this.items) {
                    if (compatItem.containsValue(key)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
    
    // Walks the items from last to first, adding each include list and removing its excludes.
    public List findAll(String key) {
        synchronized (this.lock) {
            List result = new ArrayList();
            // Later items are processed first, so earlier items act last. If item B includes [x,
            // y] and an earlier item A excludes [y], the result is [x]. Values included by several
            // items stay duplicated, and removeAll drops every copy of an excluded one.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                Object value = ((CompatItem) this.items.get(i)).getValue(key);
                if (value != null) {
                    try {
                        if (value instanceof IncludeList) {
                            Collections.addAll(result, (Object[]) ((IncludeList) value).mIncludes);
                            // An ExcludeList is also an IncludeList, so its own includes are added
                            // first, and its excludes then remove matching values collected from
                            // it and from later items.
                            if (value instanceof ExcludeList) {
                                result.removeAll(Arrays.asList((Object[]) ((ExcludeList) value).mExcludes));
                            }
                        }
                    } catch (ClassCastException e) {
                        Trace.e("Compat", e.getMessage());
                        result = Collections.emptyList();
                    }
                }
            }
            Trace.d("Compat", "find: " + key + " -> " + result);
            return result;
        }
    }
}
