/*
 * Copies the properties of an Android UsbDevice into plain fields once, at construction, so later
 * reads never consult the device again. Getters and setters expose each field, and setters change
 * only this bean. The copy lets device details be passed or logged after the UsbDevice reference
 * is gone, and toString prints every field under the label UsbDeviceInfo.
 */
package com.telroto.serial_plugin.entity;

import android.hardware.usb.UsbDevice;
import android.os.Build;

public class UsbDeviceBean {
    /**
     * {
     * "configurationCount":配置计数
     * "deviceClass":设备类别
     * "version":版本
     * "productName":产品名称
     * "deviceId":设备ID
     * "deviceSubclass":设备子类
     * "vendorId":供应商ID
     * "interfaceCount":接口数量
     * "productId":产品ID
     * "deviceName":设备名称
     * "deviceProtocol":设备协议
     * }
     */
    private int configurationCount;
    /**
     * USB class, subclass and protocol codes as reported by the framework's UsbDevice getters.
     */
    private int deviceClass;
    private String version;
    private String productName;
    /**
     * The framework's runtime id for this attachment; it is not a stable hardware identifier.
     */
    private int deviceId;
    private int deviceSubclass;
    /**
     * Vendor and product ids are 16-bit USB values held here in int fields.
     */
    private int vendorId;
    private int interfaceCount;
    private int productId;
    private String deviceName;
    private int deviceProtocol;

    /**
     * A null device throws on the first getter call, before any field is set.
     */
    public UsbDeviceBean(UsbDevice device) {
        this.configurationCount =device.getConfigurationCount();
        // The framework can report no product name, in which case this field is null.
        this.productName=device.getProductName();
        // UsbDevice.getVersion exists only from API 23; on older systems version stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.version=device.getVersion();
        }
        this.deviceClass=device.getDeviceClass();
        this.deviceId=device.getDeviceId();
        this.deviceSubclass=device.getDeviceSubclass();
        this.vendorId=device.getVendorId();
        this.interfaceCount=device.getInterfaceCount();
        this.productId=device.getProductId();
        this.deviceName=device.getDeviceName();
        this.deviceProtocol=device.getDeviceProtocol();

    }

    public int getConfigurationCount() {
        return configurationCount;
    }

    public void setConfigurationCount(int configurationCount) {
        this.configurationCount = configurationCount;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceSubclass() {
        return deviceSubclass;
    }

    public void setDeviceSubclass(int deviceSubclass) {
        this.deviceSubclass = deviceSubclass;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getInterfaceCount() {
        return interfaceCount;
    }

    public void setInterfaceCount(int interfaceCount) {
        this.interfaceCount = interfaceCount;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceProtocol() {
        return deviceProtocol;
    }

    public void setDeviceProtocol(int deviceProtocol) {
        this.deviceProtocol = deviceProtocol;
    }

    @Override
    public String toString() {
        return "UsbDeviceInfo{" +
                "configurationCount=" + configurationCount +
                ", deviceClass=" + deviceClass +
                ", version='" + version + '\'' +
                ", productName='" + productName + '\'' +
                ", deviceId=" + deviceId +
                ", deviceSubclass=" + deviceSubclass +
                ", vendorId=" + vendorId +
                ", interfaceCount=" + interfaceCount +
                ", productId=" + productId +
                ", deviceName='" + deviceName + '\'' +
                ", deviceProtocol=" + deviceProtocol +
                '}';
    }
}
