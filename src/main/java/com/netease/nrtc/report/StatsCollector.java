/*
 * Process-wide singleton that keeps per-key sums, one-time flags and long values in Android sparse
 * maps. Three pairs of flag maps, one map for stream 0 and one for stream 1 in each pair, let a
 * trySet method report only the first sighting of a key on that stream. The add methods keep
 * running sums per key, and putValue, getValue and removeValue manage a separate long-to-long map.
 * clear resets the flags and sums but leaves that long-value map alone. The maps are plain fields
 * with no locking.
 */
package com.netease.nrtc.report;

import android.util.LongSparseArray;
import android.util.SparseArray;

public class StatsCollector {
    /**
     * Keys that have passed trySetFirstFlag on stream 0; the stored value is always true, so only
     * a key's presence matters.
     */
    private LongSparseArray firstFlags = new LongSparseArray();
    /**
     * Same as firstFlags, but for stream 1.
     */
    private LongSparseArray firstFallbackFlags = new LongSparseArray();
    private LongSparseArray secondFlags = new LongSparseArray();
    private LongSparseArray secondFallbackFlags = new LongSparseArray();
    private LongSparseArray thirdFlags = new LongSparseArray();
    private LongSparseArray thirdFallbackFlags = new LongSparseArray();
    /**
     * Running sums per int key, stored as boxed Integer values.
     */
    private SparseArray intCounters = new SparseArray();
    /**
     * Keyed by long but holding Integer sums, which is why addLongCount casts its values to
     * Integer.
     */
    private LongSparseArray longCounters = new LongSparseArray();
    /**
     * Long key to long value, written only by putValue and not emptied by clear, so its entries
     * outlive a reset.
     */
    private LongSparseArray longValues = new LongSparseArray();

    private StatsCollector() {

    }

    /**
     * The holder class is loaded on the first call, so the single instance is created at that
     * point.
     */
    public static StatsCollector getInstance() {
        return StatsCollector.InstanceHolder.instance;
    }

    /**
     * Empties the flag maps and both counter maps; longValues keeps its entries.
     */
    public void clear() {
        firstFlags.clear();
        firstFallbackFlags.clear();
        secondFlags.clear();
        secondFallbackFlags.clear();
        thirdFlags.clear();
        thirdFallbackFlags.clear();
        intCounters.clear();
        longCounters.clear();
    }

    /**
     * The first call for a key stores the value as given, and later calls add to it. For example,
     * addIntCount(5, 3) then addIntCount(5, 4) leaves 7 under key 5. Sums wrap on int overflow.
     */
    public void addIntCount(int key, int value) {
        if (intCounters == null) {
            intCounters = new SparseArray();
        }
        if (intCounters.get(key) == null) {
            intCounters.put(key, value);
        } else {
            int total = ((Integer) intCounters.get(key)).intValue();
            total += value;
            intCounters.put(key, total);
        }

    }

    /**
     * Returns the live map, not a copy, so callers see later updates and any change they make
     * alters the collector.
     */
    public SparseArray getIntCounters() {
        return intCounters;
    }

    /**
     * Works like addIntCount with a long key; the sum is still an int and wraps on overflow.
     */
    public void addLongCount(long key, int value) {
        if (longCounters == null) {
            longCounters = new LongSparseArray();
        }
        if (longCounters.get(key) == null) {
            longCounters.put(key, value);
        } else {
            int total = ((Integer) (Integer) longCounters.get(key)).intValue();
            total += value;
            longCounters.put(key, total);
        }

    }

    public LongSparseArray getLongCounters() {
        return longCounters;
    }

    /**
     * Returns true only on the first call for a given key and stream. Stream 0 records in
     * firstFlags, stream 1 in firstFallbackFlags, and any other stream returns false without
     * recording. For example, (42, 0) gives true, a repeated (42, 0) gives false, and (42, 1)
     * still gives true.
     */
    public boolean trySetFirstFlag(long key, int stream) {
        if (this.firstFlags == null) {
            this.firstFlags = new LongSparseArray();
        }
        if (this.firstFallbackFlags == null) {
            this.firstFallbackFlags = new LongSparseArray();
        }
        switch (stream){
            case 0:
                if(this.firstFlags.get(key)==null){
                    this.firstFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            case 1:
                if(this.firstFallbackFlags.get(key)==null){
                    this.firstFallbackFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Same first-call-only check as trySetFirstFlag, using the second pair of maps.
     */
    public boolean trySetSecondFlag(long key, int stream) {
        if (this.secondFlags == null) {
            this.secondFlags = new LongSparseArray();
        }
        if (this.secondFallbackFlags == null) {
            this.secondFallbackFlags = new LongSparseArray();
        }
        switch (stream){
            case 0:
                if(this.secondFlags.get(key)==null){
                    this.secondFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            case 1:
                if(this.secondFallbackFlags.get(key)==null){
                    this.secondFallbackFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Same first-call-only check as trySetFirstFlag, using the third pair of maps.
     */
    public boolean trySetThirdFlag(long key, int stream) {
        if (this.thirdFlags == null) {
            this.thirdFlags = new LongSparseArray();
        }
        if (this.thirdFallbackFlags == null) {
            this.thirdFallbackFlags = new LongSparseArray();
        }
        switch (stream){
            case 0:
                if(this.thirdFlags.get(key)==null){
                    this.thirdFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            case 1:
                if(this.thirdFallbackFlags.get(key)==null){
                    this.thirdFallbackFlags.put(key,true);
                    return true;
                }else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Scans the keys and removes the entry whose key matches; keys are unique, so at most one
     * entry goes. A missing key leaves the map unchanged.
     */
    public void removeValue(long key) {
        if (this.longValues != null) {
            for (int i = 0; i < this.longValues.size(); ++i) {
                if (key == this.longValues.keyAt(i)) {
                    this.longValues.remove(key);
                }
            }
        }
    }

    /**
     * Adds a new entry or overwrites the value already stored for the key.
     */
    public void putValue(long longValue, long time) {
        if (this.longValues != null) {
            this.longValues.put(longValue, time);
        }
    }

    /**
     * Returns the stored value, or -1 when the key is absent, so a stored -1 cannot be told apart
     * from a missing key.
     */
    public long getValue(long longValue) {
        if (this.longValues != null) {
            for (int i = 0; i < this.longValues.size(); ++i) {
                if (longValue == this.longValues.keyAt(i)) {
                    return (Long) (Long) this.longValues.get(longValue);
                }
            }
        }
        return -1L;
    }


    static class InstanceHolder {
        final static StatsCollector instance = new StatsCollector();
    }
}
