/*
 * Exercises device probing. The native base library must load before the CPU family, core count
 * and memory queries answer. The USB finder and DeviceInfo look through the shadowed UsbManager
 * for a camera and report its vendor:product id. The sysfs scanner turns a folder tree of
 * attribute files into device records. Two helpers build these inputs: one constructs a UsbDevice
 * by reflection, and the other lays out one sysfs device folder.
 */
package com.netease.nrtc.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.netease.nrtc.compat.DeviceInfo;
import com.netease.nrtc.device.CpuInfo;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.device.MemInfo;
import com.netease.nrtc.usb.sysfs.UsbDeviceInfo;
import com.netease.nrtc.usb.sysfs.UsbSysfsScanner;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndUsbCameraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a UsbDevice with one configuration holding one interface of the given class;
     * UsbDevice offers no public constructor here, so the hidden one is called by reflection.
     */
    private static UsbDevice usbDevice(int deviceClass, int interfaceClass) throws Exception {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "video", interfaceClass, 1, 0)});
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        // The constructor demands a serial reader; a proxy that answers null to every call fills
        // that slot.
        Object serial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader}, (p, m, a) -> null);
        Constructor<UsbDevice> ctor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                serialReader, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        ctor.setAccessible(true);
        // The path's last digit comes from deviceClass % 10, so the two devices in the test get
        // different names: class 0 gives .../000 and class 239 gives .../009.
        return ctor.newInstance("/dev/bus/usb/001/00" + deviceClass % 10, 0x046d, 0x0825, deviceClass, 2, 1,
                "maker", "camera", "1.0", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false);
    }

    @Test
    public void deviceFactsAndTheUsbCameraKeyTheCompatConfig() throws Exception {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
        // The expected family depends on the host JVM's architecture: 4 on aarch64 and 5
        // otherwise.
        assertEquals(System.getProperty("os.arch").equals("aarch64") ? 4 : 5, CpuInfo.getCpuFamily());
        assertTrue(DeviceUtils.getCachedCpuCount() >= 1);
        assertTrue(MemInfo.getTotalMemory() > 0);

        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(0, 3), true);
        // A class-0 device whose only interface has class 3 is not taken as a camera, so the
        // finder returns null.
        assertNull(new UsbDeviceFinder.SystemUsbFinder(context).findDevice());
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(239, 14), true);
        // Once a device with class 239 and interface class 14 is added, the compat lookup finds it
        // and reports vendor and product as lower-case hex joined by a colon.
        assertEquals("046d:0825", DeviceInfo.from(context).getUvcId());
    }

    /**
     * Creates a sysfs-style folder in which each attribute file holds one value and a trailing
     * newline; bus 1, device 3 and ids 046d:0825 are fixed, and only the class and subclass vary.
     */
    private File device(File root, String name, String deviceClass, String subClass) throws Exception {
        File dir = new File(root, name);
        assertTrue(dir.mkdir());
        Files.writeString(new File(dir, "busnum").toPath(), "1\n");
        Files.writeString(new File(dir, "devnum").toPath(), "3\n");
        Files.writeString(new File(dir, "bDeviceClass").toPath(), deviceClass + "\n");
        Files.writeString(new File(dir, "bDeviceSubClass").toPath(), subClass + "\n");
        Files.writeString(new File(dir, "idVendor").toPath(), "046d\n");
        Files.writeString(new File(dir, "idProduct").toPath(), "0825\n");
        return dir;
    }

    @Test
    public void sysfsListsDeviceEntriesWithTheirAttributes() throws Exception {
        File root = folder.getRoot();
        device(root, "1-1", "ef", "02");
        // A name containing a colon is an interface entry under device 1-1, and the scanner must
        // not list it as a device.
        device(root, "1-1:1.0", "0e", "01");
        // A bare folder with no attribute files, named like a root hub, must be left out too.
        assertTrue(new File(root, "usb1").mkdir());

        Map devices = new UsbSysfsScanner(root.getPath()).listDevices();
        // Only 1-1 remains, and its class and subclass come back as the hex text read from its
        // files.
        assertEquals(1, devices.size());
        UsbDeviceInfo camera = (UsbDeviceInfo) devices.get("1-1");
        assertEquals("ef", camera.getDeviceClass());
        assertEquals("02", camera.getDeviceSubclass());
        assertEquals("046d", camera.getVendorId());
    }
}
