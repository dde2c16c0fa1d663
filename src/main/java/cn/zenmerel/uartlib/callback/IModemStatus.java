/*
 * Receives one port's SERIAL_STATE: the line status comes first, followed by one call for each
 * error bit the notification carries.
 */
package cn.zenmerel.uartlib.callback;

/**
 * Modem状态变化及串口错误回调，由串口的通知端点读线程调用。
 */
public interface IModemStatus {
    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised,
                         boolean isCTSRaised, boolean isRINGRaised);

    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onFrameError(int serialNumber);
}
