/*
 * Keeps per-endpoint state for reads done with UsbRequest. register sets an endpoint up on a
 * connection, queue submits its request, and getBuffer exposes the buffer that request fills.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * Keeps the UsbRequests that read an endpoint, and the buffer each of them fills.
 */
public interface RequestManager {
    UsbRequest getRequest(UsbEndpoint endpoint);

    void register(UsbDeviceConnection connection, UsbEndpoint endpoint);

    void queue(UsbEndpoint endpoint);

    ByteBuffer getBuffer(UsbEndpoint endpoint);
}
