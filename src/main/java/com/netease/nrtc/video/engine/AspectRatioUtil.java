/*
 * Maps a width/height pair to the key (1 to 7) of the nearest of seven fixed aspect ratios, or 0
 * if none is nearer than the source ratio itself, building the key-to-ratio table lazily on the
 * first lookup.
 */
package com.netease.nrtc.video.engine;

import android.util.SparseArray;

import com.netease.yunxin.base.utils.Size;

public class AspectRatioUtil {

    // [ratio, 1: 1:1, 2: 3:2, 3: 2:3, 4: 4:3, 5: 3:4, 6: 16:9, 7: 9:16]
    // ordered
    private static volatile SparseArray<Size> presets;

    /**
     * delta starts at the source ratio, so a preset wins only if its gap is smaller than that; for
     * example, 640x480 gives 1.333, key 4 (4:3) gives gap 0 and 4 is returned. Strict < keeps the
     * lower key on ties, and a zero height gives an infinite ratio that no preset beats, so 0 is
     * returned.
     */
    public static int findClosestPreset(int width, int height) {
        if (presets == null) {
            initPresets();
        }
        int rValue = 0;
        float source = (float) width / height;
        float delta = source;
        for (int i = 1; i <= 7; i++) {
            Size preset = presets.get(i);
            float dv = (float) preset.getWidth() / preset.getHeight() - source;
            if (Math.abs(dv) < delta) {
                delta = Math.abs(dv);
                rValue = i;
            }
        }
        return rValue;
    }

    /**
     * The null re-check under the lock lets concurrent first callers build the table only once.
     * The table is filled before being assigned to the volatile field, so readers never see a
     * partial table.
     */
    private static synchronized void initPresets() {
        if (presets != null) {
            return;
        }
        SparseArray<Size> table = new SparseArray<>();
        table.put(1, new Size(1, 1));
        table.put(2, new Size(3, 2));
        table.put(3, new Size(2, 3));
        table.put(4, new Size(4, 3));
        table.put(5, new Size(3, 4));
        table.put(6, new Size(16, 9));
        table.put(7, new Size(9, 16));
        presets = table;
    }
}
