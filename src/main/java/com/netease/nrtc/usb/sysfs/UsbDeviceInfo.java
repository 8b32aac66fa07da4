/*
 * Immutable record of the sysfs attributes of one USB device, built through the nested Builder.
 * Every value is kept as the raw string it was given; UsbDeviceReader supplies trimmed file
 * contents, or empty strings for attributes it could not read. Only the class, subclass, product
 * id and vendor id can be read back through getters, so the other fields are stored but not
 * exposed outside the class. A Builder can make several instances, and changes made to it after
 * build do not reach instances already built.
 */
package com.netease.nrtc.usb.sysfs;

public final class UsbDeviceInfo {
    /**
     * Each field is set once from the builder and never changed; a field whose setter was never
     * called is null.
     */
    private final String vendorId;
    private final String productId;
    private final String productName;
    private final String manufacturer;
    private final String serialNumber;
    private final String speed;
    private final String deviceClass;
    private final String deviceProtocol;
    private final String maxPower;
    private final String deviceSubclass;
    private final String busNumber;
    private final String deviceNumber;
    private final String version;
    /**
     * When built by UsbDeviceReader this is the device directory with a trailing separator.
     */
    private final String path;

    /**
     * Private, so Builder.build is the only way to create an instance; each builder field is
     * copied at this moment.
     */
    private UsbDeviceInfo(Builder builder) {
        this.vendorId = builder.vendorId;
        this.productId = builder.productId;
        this.productName = builder.productName;
        this.manufacturer = builder.manufacturer;
        this.serialNumber = builder.serialNumber;
        this.speed = builder.speed;
        this.deviceClass = builder.deviceClass;
        this.deviceProtocol = builder.deviceProtocol;
        this.maxPower = builder.maxPower;
        this.deviceSubclass = builder.deviceSubclass;
        this.busNumber = builder.busNumber;
        this.deviceNumber = builder.deviceNumber;
        this.version = builder.version;
        this.path = builder.path;
    }

    /**
     * Raw text; SysfsFinder parses it as hexadecimal.
     */
    public final String getDeviceClass() {
        return this.deviceClass;
    }

    public final String getDeviceSubclass() {
        return this.deviceSubclass;
    }

    /**
     * Raw text as stored; no parsing or case change is applied.
     */
    public final String getProductId() {
        return this.productId;
    }

    public final String getVendorId() {
        return this.vendorId;
    }

    /**
     * Mutable collector with no validation; any field may be left null.
     */
    public static final class Builder {
        private String vendorId;
        private String productId;
        private String productName;
        private String manufacturer;
        private String serialNumber;
        private String speed;
        private String deviceClass;
        private String deviceProtocol;
        private String maxPower;
        private String deviceSubclass;
        private String busNumber;
        private String deviceNumber;
        private String version;
        private String path;

        /**
         * Each setter returns this for chaining, and calling a setter again replaces the earlier
         * value.
         */
        public final Builder setVendorId(String vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        /**
         * Can be called at any time, even before any setter, and makes a new instance on each
         * call.
         */
        public final UsbDeviceInfo build() {
            return new UsbDeviceInfo(this);
        }

        public final Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public final Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public final Builder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public final Builder setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public final Builder setSpeed(String speed) {
            this.speed = speed;
            return this;
        }

        public final Builder setDeviceClass(String deviceClass) {
            this.deviceClass = deviceClass;
            return this;
        }

        public final Builder setDeviceProtocol(String deviceProtocol) {
            this.deviceProtocol = deviceProtocol;
            return this;
        }

        public final Builder setMaxPower(String maxPower) {
            this.maxPower = maxPower;
            return this;
        }

        /**
         * Read together with the device class by SysfsFinder when it decides whether a device
         * matches.
         */
        public final Builder setDeviceSubclass(String deviceSubclass) {
            this.deviceSubclass = deviceSubclass;
            return this;
        }

        public final Builder setBusNumber(String busNumber) {
            this.busNumber = busNumber;
            return this;
        }

        public final Builder setDeviceNumber(String deviceNumber) {
            this.deviceNumber = deviceNumber;
            return this;
        }

        public final Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Stored as given; it is not checked against the other fields.
         */
        public final Builder setPath(String path) {
            this.path = path;
            return this;
        }
    }
}
