package com.netease.nrtc.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Locale;

/**
 * A USB camera found on the device: its vendor and product id in hex.
 */
public class FoundDevice {
    private final String vendorId;
    private final String productId;

    FoundDevice(String vendorId, String productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    FoundDevice(UsbDevice device) {
        // %04x pads to four lowercase hex digits, for example vendor 0x46d becomes "046d".
        // Locale.US keeps the digits ASCII.
        this(String.format(Locale.US, "%04x", device.getVendorId()), String.format(Locale.US, "%04x", device.getProductId()));
    }

    /**
     * "vendor:product", e.g. "046d:0825".
     */
    public String getId() {
        return vendorId + ":" + productId;
    }

    /**
     * The first USB camera UsbManager knows, else the first sysfs lists; null when there is none.
     */
    public static FoundDevice find(Context context) {
        FoundDevice device = new UsbDeviceFinder.SystemUsbFinder(context).findDevice();
        // The sysfs search runs only when UsbManager finds nothing.
        return device != null ? device : new UsbDeviceFinder.SysfsFinder().findDevice();
    }
}
