package tech.calrorel.flameeye.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a USB serial chip: the connection to a SerialChip, whose transfers the chip serves.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSerialChipConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private SerialChip chip() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return SerialChip.of(device);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return chip().bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return chip().bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout is dropped here, whereas Android's controlTransfer waits at most that many
        // milliseconds for the device.
        return chip().controlTransfer(requestType, request, value, index, buffer, length);
    }
}
