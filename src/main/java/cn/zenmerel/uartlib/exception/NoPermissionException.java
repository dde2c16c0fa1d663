/*
 * Thrown by openDevice when the USB manager reports that the app has no permission for the device.
 */
package cn.zenmerel.uartlib.exception;

/**
 * The app has no USB permission for the device yet; requestPermission asks the user.
 */
public class NoPermissionException extends UartLibException {
    public NoPermissionException(String message) {
        super(message);
    }
}
