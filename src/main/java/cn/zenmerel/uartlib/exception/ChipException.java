/*
 * Thrown by openDevice when a device is not a supported chip or lacks its interfaces.
 */
package cn.zenmerel.uartlib.exception;

/**
 * The device is not a chip this library drives.
 */
public class ChipException extends UartLibException {
    public ChipException(String message) {
        super(message);
    }
}
