/*
 * A single listener for attach, detach and permission-result broadcasts, as the manager's receiver
 * dispatches them.
 */
package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB插拔及权限结果回调，在主线程调用。
 */
public interface IUsbStateChange {
    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean granted);
}
