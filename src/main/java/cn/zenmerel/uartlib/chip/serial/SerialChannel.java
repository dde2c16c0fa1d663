/*
 * Finds a port's three endpoints once, in the constructor, from the two interfaces it is given. It
 * also keeps a count for each error type, which the manager's notification handler raises and the
 * error-count query reads. A new channel is built at each open, so its counts begin at zero.
 */
package cn.zenmerel.uartlib.chip.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chipImpl.SerialErrorType;

/**
 * One port of a CDC chip: its communication interface with the notification endpoint, its data
 * interface with the bulk endpoints, and the count of each error the port has reported.
 */
public class SerialChannel {
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint notifyEndpoint;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    /**
     * One slot per SerialErrorType, indexed by ordinal, so adding a type grows the array with no
     * other change.
     */
    private final int[] errorCounts = new int[SerialErrorType.values().length];

    public SerialChannel(UsbInterface controlInterface, UsbInterface dataInterface) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        // An interface without a matching endpoint leaves that field null.
        notifyEndpoint = findEndpoint(controlInterface, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
        readEndpoint = findEndpoint(dataInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
        writeEndpoint = findEndpoint(dataInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
    }

    /**
     * Returns the first endpoint of that type and direction, or null if there is none.
     */
    private static UsbEndpoint findEndpoint(UsbInterface usbInterface, int type, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == type && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    public UsbInterface getControlInterface() {
        return controlInterface;
    }

    public UsbInterface getDataInterface() {
        return dataInterface;
    }

    public UsbEndpoint getNotifyEndpoint() {
        return notifyEndpoint;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public UsbEndpoint getWriteEndpoint() {
        return writeEndpoint;
    }

    /**
     * Counts one more error of the type and returns the new count.
     */
    public synchronized int countError(SerialErrorType type) {
        return ++errorCounts[type.ordinal()];
    }

    public synchronized int getErrorCount(SerialErrorType type) {
        return errorCounts[type.ordinal()];
    }
}
