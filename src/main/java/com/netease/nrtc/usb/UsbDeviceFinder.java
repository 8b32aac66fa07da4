/*
 * Two ways to pick the first attached USB device that matches a video class check. SystemUsbFinder
 * reads Android's UsbManager device list; SysfsFinder reads sysfs through UsbSysfsScanner and
 * tests its hexadecimal class strings. Each finder takes one snapshot of the devices in its
 * constructor, so devices attached or removed later are seen only by a new instance. If listing
 * fails, the error is printed and the map stays null, which deviceCount reports as 0 and
 * findDevice as null. With several matches the result depends on HashMap iteration order.
 */
package com.netease.nrtc.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.netease.nrtc.usb.sysfs.UsbDeviceInfo;
import com.netease.nrtc.usb.sysfs.UsbSysfsScanner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class UsbDeviceFinder {

    abstract FoundDevice findDevice();

    abstract int deviceCount();

    public static class SystemUsbFinder extends UsbDeviceFinder {
        /**
         * Keyed by the device name strings from getDeviceList; null when there is no UsbManager or
         * the listing threw.
         */
        private final HashMap devices;

        public SystemUsbFinder(Context context) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> targetDevices = null;
            if (usbManager != null) {
                try {
                    targetDevices = usbManager.getDeviceList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            devices = targetDevices;
        }

        // USB class codes: 239 (0xEF) miscellaneous, 14 (0x0E) video
        private boolean isCommunicationDevice(android.hardware.usb.UsbDevice d) {
            // The device class alone is not enough: at least one interface must also have class
            // 14. For example, a class 239 device whose interfaces have classes 1 and 14 matches
            // on its second interface.
            boolean isCommunication = false;
            int devClass;
            if ((devClass = d.getDeviceClass()) == 239
                    || devClass == 14) {
                for (int i = 0, c = d.getInterfaceCount(); i < c; i++) {
                    if (d.getInterface(i).getInterfaceClass() == 14) {
                        isCommunication = true;
                        break;
                    }
                }
            }
            return isCommunication;
        }

        @Override
        FoundDevice findDevice() {
            // The count check also covers a null map, so the loop below never dereferences null.
            if (deviceCount() == 0) return null;
            // Unchecked cast; the values come from getDeviceList.
            for (android.hardware.usb.UsbDevice d : (Collection<android.hardware.usb.UsbDevice>) devices.values()) {
                if (isCommunicationDevice(d)) {
                    return new FoundDevice(d);
                }
            }
            return null;
        }

        @Override
        int deviceCount() {
            if (devices != null) return devices.size();
            return 0;
        }
    }

    public static class SysfsFinder extends UsbDeviceFinder {
        /**
         * Keyed by sysfs entry name; this is the unmodifiable view returned by listDevices, or
         * null if scanning threw.
         */
        private final Map devices;

        public SysfsFinder() {
            UsbSysfsScanner sysfsScanner = new UsbSysfsScanner();
            Map targetDevices = null;
            try {
                targetDevices = sysfsScanner.listDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }
            devices = targetDevices;
        }

        // sysfs values are hexadecimal strings
        private boolean isCommunicationDevice(UsbDeviceInfo d) {
            // Unlike the system finder, this checks class and subclass and ignores interfaces.
            boolean isCommunication = false;
            String devClassStr = d.getDeviceClass();
            String devSubClassStr = d.getDeviceSubclass();

            int devClass = 0;
            int devSubClass = 0;
            try {
                // A null or non-hex string makes parseInt throw NumberFormatException, and the
                // device is rejected. For example, class "ef" with subclass "02" parses to 239 and
                // 2 and matches, while "0e" with "01" does not.
                devClass = Integer.parseInt(devClassStr, 16);
                devSubClass = Integer.parseInt(devSubClassStr, 16);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if ((devClass == 239
                    || devClass == 14) && devSubClass == 2) {
                isCommunication = true;
            }
            return isCommunication;
        }

        @Override
        FoundDevice findDevice() {
            if (deviceCount() == 0) return null;
            for (UsbDeviceInfo d : (Collection<UsbDeviceInfo>) devices.values()) {
                if (isCommunicationDevice(d)) {
                    // The vendor and product ids are passed as the raw strings read from sysfs,
                    // without parsing.
                    return new FoundDevice(d.getVendorId(), d.getProductId());
                }
            }
            return null;
        }

        @Override
        int deviceCount() {
            if (devices != null) return devices.size();
            return 0;
        }
    }
}
