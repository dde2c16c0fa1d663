/*
 * The error kinds a CDC SERIAL_STATE reports; each constant's ordinal indexes SerialChannel's
 * counters.
 */
package cn.zenmerel.uartlib.chipImpl;

/**
 * 串口错误类型，与CDC SERIAL_STATE通知中的错误位对应。
 */
public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
