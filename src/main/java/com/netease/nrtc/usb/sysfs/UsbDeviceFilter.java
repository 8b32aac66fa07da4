package com.netease.nrtc.usb.sysfs;

import java.io.File;

/**
 * Picks the device entries of a sysfs USB directory: "usb1", "1-1.2", ... but not the interface
 * entries ("1-1:1.0"), whose names hold a colon.
 */
class UsbDeviceFilter {
    File[] listEntries(File root) {
        // listFiles returns null when root is not a directory or cannot be read. The empty array
        // lets callers loop without a check.
        File[] entries = root.listFiles();
        return entries == null ? new File[0] : entries;
    }

    boolean isCandidate(File entry) {
        // Interface entries such as "1-1:1.0" hold a colon; device entries never do.
        return entry.isDirectory() && entry.getName().indexOf(':') < 0;
    }
}
