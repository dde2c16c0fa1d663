/*
 * Receives serial bytes, called by a port's bulk read thread with that port's index.
 */
package cn.zenmerel.uartlib.callback;

/**
 * 串口数据接收回调。data 只有前 len 个字节有效，返回后缓冲区会被复用。
 */
public interface IDataCallback {
    void onData(int serialNumber, byte[] data, int len);
}
