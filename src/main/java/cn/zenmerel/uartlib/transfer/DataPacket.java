/*
 * Holds one received packet and never changes it. The data array is kept as passed, not copied, so
 * len marks where its valid bytes end.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbEndpoint;

/**
 * One received packet in DataQueue: the endpoint it came from and its first len bytes of data.
 */
public class DataPacket {
    public final UsbEndpoint endpoint;
    public final byte[] data;
    public final int len;

    public DataPacket(UsbEndpoint endpoint, byte[] data, int len) {
        this.endpoint = endpoint;
        this.data = data;
        this.len = len;
    }
}
