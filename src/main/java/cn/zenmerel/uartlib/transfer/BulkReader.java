/*
 * Reads one bulk endpoint in a loop and hands each result to DataQueue together with the endpoint.
 * The constructor already sets running, so the thread can be started at once. stop() clears the
 * volatile flag, and the loop ends once the current transfer returns, at most after its 200 ms
 * timeout.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class BulkReader implements Runnable {

    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private int packetSize;
    private volatile boolean running = false;

    public BulkReader(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
        // Each transfer asks for at most one maximum-size packet, even though the read array holds
        // 1024 bytes.
        packetSize = endpoint.getMaxPacketSize();
        running = true;
    }

    private void pause(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException ignored) {

        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            // A new array is made on each pass, and only the first len bytes are filled.
            byte[] respData = new byte[1024];
            // Blocks up to 200 ms; the result is the byte count, or negative on timeout or
            // failure.
            int len = connection.bulkTransfer(endpoint, respData, packetSize, 200);
            if (len < 0)//超时
            {
                // 100000 ns is a 0.1 ms pause before the next attempt.
                pause(0, 100000);
                continue;
            }
            // A zero-length result is still passed on to DataQueue.
            DataQueue.enqueue(endpoint, respData, len);
        }
    }

}
