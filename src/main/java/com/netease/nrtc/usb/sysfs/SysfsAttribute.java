/*
 * Lists the sysfs attribute files of a USB device, each constant paired with the name of the file
 * that holds its value.
 */
package com.netease.nrtc.usb.sysfs;

/**
 * The attribute files of a USB device directory in sysfs.
 */
enum SysfsAttribute {
    BUS_NUMBER("busnum"),
    DEVICE_NUMBER("devnum"),
    DEVICE_CLASS("bDeviceClass"),
    DEVICE_SUBCLASS("bDeviceSubClass"),
    DEVICE_PROTOCOL("bDeviceProtocol"),
    MAX_POWER("bMaxPower"),
    PID("idProduct"),
    VID("idVendor"),
    PRODUCT("product"),
    MANUFACTURER("manufacturer"),
    SERIAL("serial"),
    SPEED("speed"),
    VERSION("version");

    /**
     * The file name inside a device's sysfs directory; for example, VID maps to idVendor.
     */
    private final String fileName;

    SysfsAttribute(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return fileName;
    }
}
