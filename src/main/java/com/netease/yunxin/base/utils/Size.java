package com.netease.yunxin.base.utils;

/**
 * A width and height in pixels.
 */
public class Size {
    private final int width;

    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * How far this size is from the other: the difference in pixel count when byArea is set, else
     * the summed difference of width and height.
     */
    public int diff(Size other, boolean byArea) {
        if (byArea) {
            // For 1920x1080 against 1280x720 this gives 2073600 - 921600 = 1152000.
            return Math.abs(width * height - other.width * other.height);
        }
        // For the same pair this gives 640 + 360 = 1000.
        return Math.abs(width - other.width) + Math.abs(height - other.height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
