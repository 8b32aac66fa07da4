/*
 * Reads one sysfs device directory into a UsbDeviceInfo, with each attribute held in its own file
 * inside that directory. The bus and device numbers are read first and act as a gate: the other
 * attributes are read only when both are non-empty. Every attribute goes through
 * SysfsAttributeReader, which reads the whole file and trims it, and which turns a missing file, a
 * directory or a read error into an empty string instead of throwing.
 */
package com.netease.nrtc.usb.sysfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class UsbDeviceReader {

    // returns null when the bus or device number cannot be read
    public UsbDeviceInfo readDevice(File file) {
        // Adding the separator lets attribute file names be appended directly; for example,
        // ".../devices/1-1" becomes ".../devices/1-1/".
        String path = file.getAbsolutePath() + File.separator;
        UsbDeviceReader.SysfsAttributeReader reader = new UsbDeviceReader.SysfsAttributeReader(path);
        String busNumber = reader.readAttribute(SysfsAttribute.BUS_NUMBER);
        String deviceNumber = reader.readAttribute(SysfsAttribute.DEVICE_NUMBER);
        // Attributes other than the two gate values may be empty strings, but never null, because
        // readAttribute never returns null.
        return !busNumber.isEmpty() && !deviceNumber.isEmpty() ? (new UsbDeviceInfo.Builder()).setPath(path).setBusNumber(busNumber).setDeviceNumber(deviceNumber).setDeviceClass(reader.readAttribute(SysfsAttribute.DEVICE_CLASS)).setDeviceProtocol(reader.readAttribute(SysfsAttribute.DEVICE_PROTOCOL)).setDeviceSubclass(reader.readAttribute(SysfsAttribute.DEVICE_SUBCLASS)).setMaxPower(reader.readAttribute(SysfsAttribute.MAX_POWER)).setProductId(reader.readAttribute(SysfsAttribute.PID)).setProductName(reader.readAttribute(SysfsAttribute.PRODUCT)).setManufacturer(reader.readAttribute(SysfsAttribute.MANUFACTURER)).setSerialNumber(reader.readAttribute(SysfsAttribute.SERIAL)).setSpeed(reader.readAttribute(SysfsAttribute.SPEED)).setVendorId(reader.readAttribute(SysfsAttribute.VID)).setVersion(reader.readAttribute(SysfsAttribute.VERSION)).build() : null;
    }

    static class SysfsAttributeReader {
        /**
         * Must end with a separator, because file names are concatenated onto it with no separator
         * added.
         */
        private final String sysfsDir;

        SysfsAttributeReader(String sysfsDir) {
            this.sysfsDir = sysfsDir;
        }

        // returns the trimmed file content, or an empty string if it cannot be read
        private String readAttribute(SysfsAttribute attr) {
            String fullPath = this.sysfsDir + attr.getFileName();
            File file = new File(fullPath);
            // 1000 is only the initial capacity; longer content still fits.
            StringBuilder builder = new StringBuilder(1000);
            // A missing path or a directory leaves the builder empty, so the result is "".
            if (file.exists() && !file.isDirectory()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    char[] buffer = new char[1024];

                    int read;
                    // Reads in 1024-char chunks until end of stream, so content of any length is
                    // read in full.
                    while ((read = reader.read(buffer)) != -1) {
                        builder.append(String.valueOf(buffer, 0, read));
                        buffer = new char[1024];
                    }
                } catch (FileNotFoundException e) {
                    // Content read before the failure is discarded, so callers get "" and not a
                    // truncated value.
                    builder.setLength(0);
                    e.printStackTrace();
                } catch (IOException e) {
                    builder.setLength(0);
                    e.printStackTrace();
                } finally {
                    // The close runs whether or not reading failed; an error on close is only
                    // printed.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            // Trimming removes the line terminator and surrounding whitespace; for example, "0e\n"
            // becomes "0e", which SysfsFinder parses as hex 14.
            return builder.toString().trim();
        }
    }
}
