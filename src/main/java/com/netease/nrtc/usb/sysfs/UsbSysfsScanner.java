/*
 * Lists USB devices under a sysfs directory, by default /sys/bus/usb/devices/. Each listDevices
 * call rescans: it clears the shared map, asks UsbDeviceFilter for the entries and candidates,
 * reads each candidate with UsbDeviceReader and stores the result under the entry name, skipping
 * entries that return null.
 */
package com.netease.nrtc.usb.sysfs;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UsbSysfsScanner {
    private final String rootPath;
    private final HashMap devices;
    private final UsbDeviceReader reader;
    private final UsbDeviceFilter deviceFilter;

    public UsbSysfsScanner() {
        this("/sys/bus/usb/devices/");
    }

    public UsbSysfsScanner(String path) {
        this.rootPath = path;
        this.devices = new HashMap();
        this.reader = new UsbDeviceReader();
        this.deviceFilter = new UsbDeviceFilter();
    }

    private void scan(String path) {
        this.devices.clear();
        File root = new File(path);

        for (File f : this.deviceFilter.listEntries(root)) {
            if (this.deviceFilter.isCandidate(f)) {
                UsbDeviceInfo info = this.reader.readDevice(f.getAbsoluteFile());
                if (info != null) {
                    String k = f.getName();
                    this.devices.put(k, info);
                }
            }
        }
    }

    /**
     * Returns an unmodifiable view of the internal map, so a later call that rescans also changes
     * maps returned earlier.
     */
    public Map listDevices() {
        this.scan(this.rootPath);
        Map result = Collections.unmodifiableMap(this.devices);
        return result;
    }
}
