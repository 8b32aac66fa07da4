/*
 * Keeps a lazily built table of eleven presets, numbered 1 to 11 and each at 15 fps, and maps
 * either a preset number or any frame size onto it; each lookup calls ensurePresets first.
 */
package com.netease.nrtc.video.engine;

import android.util.SparseArray;

/**
 * <br>标准预设分辨率表 固定15fps
 */
public class ResolutionTable {

    private static SparseArray presets;

    /**
     * Picks the preset whose pixel count is nearest width*height; a later preset wins only on a
     * strictly smaller gap, so ties keep the lower number. Example: 640x360 is 230400 pixels, a
     * gap of 57600 to preset 5 (480x360) against 76800 to preset 6, so 5 is returned.
     */
    public static int closestPreset(int width, int height) {
        ensurePresets();

        int closest = 4;
        long pixels = width * height;
        // Starting the gap at the area itself means a zero-area size is never beaten and yields
        // preset 4.
        long delta = pixels;

        for (int i = 1; i <= 11; i++) {
            Resolution res = (Resolution) presets.get(i);
            long d = Math.abs((long) res.height * res.width - pixels);
            if (d < delta) {
                closest = i;
                delta = d;
            }
        }

        return closest;
    }

    // 预设编号为1~11，超出范围时返回352x288(编号4)
    public static Resolution getPreset(int resolution) {
        ensurePresets();
        if (resolution <= 0 || resolution > 11)
            resolution = 4;
        return (Resolution) presets.get(resolution);
    }

    private static synchronized void ensurePresets() {
        if (presets == null) {
            presets = new SparseArray();

            presets.put(1,
                    new Resolution(256, 144, 15));
            presets.put(2,
                    new Resolution(240, 160, 15));
            presets.put(3,
                    new Resolution(320, 240, 15));

            presets.put(4,
                    new Resolution(352, 288, 15));
            presets.put(5,
                    new Resolution(480, 360, 15));
            presets.put(6,
                    new Resolution(640, 480, 15));
            presets.put(7,
                    new Resolution(854, 480, 15));

            presets.put(8,
                    new Resolution(960, 540, 15));
            presets.put(9,
                    new Resolution(960, 720, 15));
            presets.put(10,
                    new Resolution(1280, 720, 15));
            presets.put(11,
                    new Resolution(1920, 1080, 15));
        }
    }
}
