/*
 * Holds only the callback interface through which read threads deliver each packet, together with
 * the endpoint it came from.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbEndpoint;

/**
 * What the read threads hand each received packet to.
 */
public class DataReceiver {
    public interface Callback {
        /**
         * Only the first len bytes of data are the packet, and the array is reused after return.
         */
        void onReceive(UsbEndpoint endpoint, byte[] data, int len);
    }
}
