/*
 * The library's base checked exception; getOpened throws it directly for a device that is not
 * open.
 */
package cn.zenmerel.uartlib.exception;

public class UartLibException extends Exception {
    public UartLibException(String message) {
        super(message);
    }
}
