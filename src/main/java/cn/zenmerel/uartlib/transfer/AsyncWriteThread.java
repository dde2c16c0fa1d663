/*
 * Sends outgoing byte arrays to a USB bulk OUT endpoint from a single worker. write() adds to a
 * bounded queue from any thread. run() polls that queue, sends each array with a 200 ms timeout,
 * and idles 10 ms whenever the queue is empty. stop() clears the flag and drops any pending data.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.util.UartLog;

import java.util.concurrent.LinkedBlockingQueue;

public class AsyncWriteThread implements Runnable {
    /**
     * Holds at most 1000 pending arrays; put() in write() blocks the caller while the queue is
     * full.
     */
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>(1000);
    private volatile boolean running = false;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public AsyncWriteThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        running = true;
    }

    private void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    public void stop() {
        running = false;
        writeQueue.clear();
    }

    public void write(byte[] bytes) {
        try {
            writeQueue.put(bytes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            byte[] bytes = writeQueue.poll();
            if (bytes == null) {
                sleep(10, 0);
                continue;
            }
            int len = connection.bulkTransfer(endpoint, bytes, bytes.length, 200);
            // A negative length means the transfer failed. The failure is only logged and the
            // array is not retried.
            if (len < 0) {
                UartLog.log("SerialAsyncTransferUtil writeSerialData failed");
            }
            sleep(0, 100000);
        }
    }
}
