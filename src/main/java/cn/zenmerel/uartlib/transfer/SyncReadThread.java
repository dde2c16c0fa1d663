/*
 * Reads one bulk IN endpoint in a blocking loop. Each bulkTransfer waits up to 300 ms for at most
 * one max-size packet and passes any positive result to the DataReceiver.Callback. The same byte
 * array is reused for every read, so the callback must use or copy the first len bytes before it
 * returns. stop() clears the flag and cancels this endpoint in SingleRequestManager; the loop ends
 * after its current transfer.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.UartLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class SyncReadThread implements Runnable {
    ByteBuffer dataBuffer = ByteBuffer.allocate(64);
    private final int bufferSize = 64;
    private byte[] buffer;
    private volatile boolean running = false;
    private DataReceiver.Callback listener;
    private int portIndex;
    private ChipType2 chipType;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;

    public SyncReadThread(int port
            , ChipType2 chipType
            , UsbDeviceConnection connection
            , UsbEndpoint endpoint) {
        this.portIndex = port;
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        initBuffer();
        running = true;
    }

    public void initBuffer() {

        // Raises the priority of the thread that constructs the object, not the reader thread;
        // run() raises its own priority separately.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Sized to one packet, for example 64 bytes for a 64-byte endpoint.
        buffer = new byte[endpoint.getMaxPacketSize()];
    }


    public void setListener(DataReceiver.Callback listener) {
        this.listener = listener;
    }

    public void log(String content) {
        // Verbose logging is disabled.
    }

    public void stop() {
        running = false;
        SingleRequestManager.getInstance().cancel(endpoint);
    }

    public void logPort(String msg) {
        // Prefixes msg with the port index and logs it through UartLog.
        UartLog.log(String.format(Locale.getDefault(), "串口%d %s", portIndex, msg));
    }

    @Override
    public void run() {
        log("读线程开始运行");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            // Zero or a negative result (timeout or error) is dropped and the loop retries at
            // once.
            int rl = connection.bulkTransfer(endpoint, buffer, buffer.length, 300);
            if (rl > 0) {
                if (listener != null)
                    listener.onReceive(endpoint, buffer, rl);
            }
        }
    }

    public interface DataListener {
        void onDataReceived(UsbEndpoint endpoint, byte[] data, int len);
    }
}
