/*
 * Reads one USB endpoint asynchronously from a pool of UsbRequest objects, each carrying a 64 KiB
 * ByteBuffer as its client data. The constructor builds the pool. run() first queues up to
 * requestCount requests, then loops on requestWait, hands the filled part of each completed buffer
 * to the DataListener, and requeues that request with a new buffer. requestQueue holds requests
 * that are initialized but not yet queued, bufferQueue holds spare buffers, and queuedRequests
 * holds the requests that have been submitted. stop() clears the running flag and cancels
 * requests; run() checks the flag only between waits.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.UartLog;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

public class AsyncReadThread implements Runnable {
    /**
     * Number of requests kept in flight. At 64 KiB each, 20 × 65536 = 1,310,720 bytes of buffers
     * are allocated.
     */
    private final int requestCount = 20;
    private final int bufferSize = 1024 * 64;
    private final ConcurrentLinkedQueue<UsbRequest> requestQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ByteBuffer> bufferQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<UsbRequest> queuedRequests = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because stop() is called from a thread other than the one in run(). The constructor
     * sets it to true, so run() loops as soon as it is started.
     */
    private volatile boolean running = false;
    private DataListener listener;
    private int portIndex;
    private ChipType2 chipType;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;

    public AsyncReadThread(int port
            , ChipType2 chipType
            , UsbDeviceConnection connection
            , UsbEndpoint endpoint) {
        this.portIndex = port;
        this.endpoint = endpoint;
        this.connection = connection;
        this.chipType = chipType;
        initRequests();
    }

    /**
     * A request whose initialize fails is skipped, so the pool may hold fewer than 20, and its
     * buffer stays free in bufferQueue. run() makes up the count. The priority change applies to
     * the constructing thread.
     */
    private void initRequests() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        for (int i = 0; i < requestCount; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            UsbRequest request = new UsbRequest();
            if (request.initialize(connection, endpoint)) {
                request.setClientData(buffer);
                requestQueue.offer(request);
            } else
                bufferQueue.offer(buffer);
        }
        running = true;
    }

    /**
     * Interruption is swallowed, so interrupting the thread does not end any loop; only the
     * running flag does.
     */
    private void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the flag, cancels the requests still in the pool and those run() has queued, and
     * empties both pools.
     */
    public void stop() {
        running = false;
        if (!bufferQueue.isEmpty())
            for (int i = 0; i < bufferQueue.size(); i++) {
                ByteBuffer buffer = bufferQueue.poll();
                assert buffer != null;
                buffer.clear();
            }
        if (!requestQueue.isEmpty())
            for (int i = 0; i < requestQueue.size(); i++) {
                UsbRequest request = requestQueue.poll();
                assert request != null;
                request.cancel();
            }
        for (UsbRequest request : queuedRequests)
            request.cancel();
        bufferQueue.clear();
        requestQueue.clear();
    }

    @Override
    public void run() {
        // Queues requestCount requests. If the pool runs out, new requests are made and given a
        // pooled buffer or a fresh one; one that fails to initialize is skipped.
        for (int i = 0; i < requestCount; i++) {
            UsbRequest request = requestQueue.poll();
            if (request == null) {
                request = new UsbRequest();
                if (request.initialize(connection, endpoint)) {
                    ByteBuffer buffer = bufferQueue.poll();
                    UartLog.log("queue size:" + bufferQueue.size());
                    if (buffer == null)
                        buffer = ByteBuffer.allocate(bufferSize);
                    request.setClientData(buffer);
                } else
                    continue;
            }
            // A pooled request already carries a buffer from initRequests. This check covers a
            // request that has no client data.
            ByteBuffer buffer = (ByteBuffer) request.getClientData();
            if (buffer == null) {
                buffer = ByteBuffer.allocate(bufferSize);
                request.setClientData(buffer);
            }
            // Android O added queue(ByteBuffer), which uses the buffer's remaining space. Older
            // versions need the explicit length, here bufferSize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buffer);
            } else {
                request.queue(buffer, bufferSize);
            }
            // Records each submitted request so that stop() can cancel it. Entries are not removed
            // when their requests complete.
            queuedRequests.offer(request);
        }
        while (running) {
            UsbRequest request = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A timeout of 0 means requestWait blocks until some request completes. The
                    // TimeoutException branch just waits again.
                    request = connection.requestWait(0);
                } catch (TimeoutException e) {
                    continue;
                }
            } else {
                request = connection.requestWait();
            }
            if (request == null) {
                // 0 ms plus 20000 ns is a 20 µs pause before the next wait.
                sleep(0, 20000);
                continue;
            }
            ByteBuffer buffer = (ByteBuffer) request.getClientData();
            if (buffer != null) {
                // After completion the buffer's position is the number of bytes read. For example,
                // a 12-byte transfer leaves position 12, and the listener gets the whole
                // 65536-byte backing array with len 12.
                int rl = buffer.position();
                if (rl > 0)
                    if (listener != null)
                        listener.onDataReceived(request.getEndpoint(), buffer.array(), rl);
                buffer.clear();
            }
            // Each completed request is requeued with a fresh buffer
            buffer = ByteBuffer.allocate(bufferSize);
            request.setClientData(buffer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buffer);
            } else {
                request.queue(buffer, bufferSize);
            }
            // A 100 µs pause (100000 ns) after each completed request.
            sleep(0, 100000);
        }
    }

    /**
     * data is the full backing array of the buffer; only its first len bytes are valid.
     */
    public interface DataListener {
        void onDataReceived(UsbEndpoint endpoint, byte[] data, int len);
    }
}
