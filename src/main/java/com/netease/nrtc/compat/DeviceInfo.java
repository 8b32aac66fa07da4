package com.netease.nrtc.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.netease.nrtc.usb.FoundDevice;

/**
 * The device and app identity that compat configs are keyed on: manufacturer, board, model, OS
 * level and an attached UVC camera, if one is known.
 */
public class DeviceInfo {
    /**
     * Set by the first get call and never replaced, so contexts passed to later calls have no
     * effect.
     */
    private static DeviceInfo cached;

    private final String os;
    private final String manufacturer;
    private final String board;
    private final String model;
    private final String uvcId;
    private final String appName;
    private final String pkgName;

    /**
     * appName and pkgName stay null when context is null or has no ApplicationInfo; the Build
     * fields are read in every case.
     */
    private DeviceInfo(Context context, String uvcId) {
        this.os = String.valueOf(Build.VERSION.SDK_INT);
        this.manufacturer = Build.MANUFACTURER;
        this.board = Build.BOARD;
        this.model = Build.MODEL;
        this.uvcId = uvcId;
        String name = null;
        String pkg = null;
        if (context != null) {
            pkg = context.getPackageName();
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                CharSequence label = info.loadLabel(context.getPackageManager());
                name = label != null ? label.toString() : null;
            }
        }
        this.appName = name;
        this.pkgName = pkg;
    }

    /**
     * Reads the device afresh, with the id of an attached USB camera if there is one.
     */
    public static DeviceInfo from(Context context) {
        // A null context skips the USB search, so uvcId is null.
        FoundDevice uvc = context == null ? null : FoundDevice.find(context);
        return new DeviceInfo(context, uvc == null ? null : uvc.getId());
    }

    /**
     * The device read once per process.
     */
    public static synchronized DeviceInfo get(Context context) {
        // The first caller's context decides the cached value, even when that context is null.
        if (cached == null) {
            cached = from(context);
        }
        return cached;
    }

    public String getOs() {
        return os;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getBoard() {
        return board;
    }

    public String getModel() {
        return model;
    }

    public String getUvcId() {
        return uvcId;
    }

    /**
     * The most specific compat key, "manufacturer#board#model#os".
     */
    public String compatId() {
        // With manufacturer "m", board "b", model "x" and SDK 28 this gives "m#b#x#28"; a null
        // field appears as "null".
        return manufacturer + "#" + board + "#" + model + "#" + os;
    }

    public String appName() {
        return appName;
    }

    public String pkgName() {
        return pkgName;
    }

    @Override
    public String toString() {
        return "DeviceInfo{os=" + os + ", manufacturer=" + manufacturer + ", board=" + board
                + ", model=" + model + ", uvcId=" + uvcId + ", app=" + pkgName + "}";
    }
}
