/*
 * Reads one endpoint asynchronously by keeping up to 20 UsbRequest reads queued on the connection
 * at once. As each read completes, its bytes go to DataQueue and the request is queued again. Each
 * request carries its ByteBuffer as client data, and freeBuffers supplies spares before new
 * buffers are allocated. run() first queues the prepared requests, then loops on requestWait until
 * stop() clears running and cancels the requests.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import cn.zenmerel.uartlib.util.UartLog;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

/**
 * 使用UsbRequest来读取数据
 */
@Deprecated
public class RequestReader implements Runnable {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private int packetSize;
    private volatile boolean running = false;

    public RequestReader(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
        // Every buffer is sized to the endpoint's maximum packet, so one read returns at most one
        // packet.
        packetSize = endpoint.getMaxPacketSize();
    }

    private void pause(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * Number of reads run() tries to keep queued at the same time.
     */
    private final int requestCount = 20;
    /**
     * Requests that are initialized but not yet queued; run() drains this queue first.
     */
    private final ConcurrentLinkedQueue<UsbRequest> pendingRequests
            = new ConcurrentLinkedQueue<UsbRequest>();
    /**
     * Spare buffers that are reused before new ones are allocated.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> freeBuffers = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Every request that run() queues is added here and none is removed, so stop() can cancel each
     * one.
     */
    private final ConcurrentLinkedQueue<UsbRequest> queuedRequests = new ConcurrentLinkedQueue<UsbRequest>();

    /**
     * Must run before run(), since it creates the requests and sets running. A request whose
     * initialize fails is dropped, so fewer than 20 may be pending, and its buffer stays free.
     */
    public void start() {
        //注册请求
        for (int i = 0; i < requestCount; ++i) {
            ByteBuffer buffer = ByteBuffer.allocate(packetSize);
            UsbRequest request = new UsbRequest();
            if (request.initialize(connection, endpoint)) {
                request.setClientData(buffer);
                pendingRequests.offer(request);
            } else {
                freeBuffers.offer(buffer);
            }
        }
        running = true;
    }

    /**
     * Cancels the requests still held in pendingRequests and those run() has queued.
     */
    public void stop() {
        running = false;
        if (!freeBuffers.isEmpty()) {
            // The size is read once, so the loop polls exactly as many buffers as were present at
            // the start.
            int bufferCount = freeBuffers.size();
            for (int i = 0; i < bufferCount; i++) {
                ByteBuffer buffer = freeBuffers.poll();
                assert buffer != null;
                buffer.clear();
            }
        }
        if (!pendingRequests.isEmpty()) {
            int pendingCount = pendingRequests.size();
            for (int i = 0; i < pendingCount; i++) {
                UsbRequest request = pendingRequests.poll();
                assert request != null;
                request.cancel();
            }
        }
        // Requests moved from pendingRequests into the USB queue are only reachable through this
        // list.
        for (UsbRequest request : queuedRequests) {
            request.cancel();
        }
        freeBuffers.clear();
        pendingRequests.clear();
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Queues requestCount reads; when start() prepared fewer, new requests are created here,
        // and one that fails to initialize is skipped.
        for (int i = 0; i < requestCount; ++i) {
            // Requests made in start() are used first, each already holding its buffer.
            UsbRequest request = pendingRequests.poll();
            if (request == null) {
                request = new UsbRequest();
                // A replacement request takes a spare buffer if one exists, otherwise a new
                // packet-sized one.
                if (request.initialize(connection, endpoint)) {
                    ByteBuffer buffer = freeBuffers.poll();
                    if (buffer == null) {
                        buffer = ByteBuffer.allocate(packetSize);
                    }
                    request.setClientData(buffer);
                } else {
                    continue;
                }
            }
            ByteBuffer buffer = (ByteBuffer) request.getClientData();
            if (buffer == null) {

                buffer = ByteBuffer.allocate(packetSize);
                request.setClientData(buffer);
            }
            // From Android O, queue(ByteBuffer) reads into the buffer's remaining space; older
            // versions need the length passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buffer);
            } else {
                request.queue(buffer, packetSize);
            }
            queuedRequests.offer(request);
        }
        while (running) {
            UsbRequest request;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A timeout of 0 makes the call return without waiting and throw
                    // TimeoutException when no read has finished; the loop then retries at once
                    // with no pause.
                    request = connection.requestWait(0);
                } catch (TimeoutException e) {
                    continue;
                }
            } else {
                // Before Android O, requestWait() blocks until some queued request completes.
                request = connection.requestWait();
            }
            if (request != null) {
                ByteBuffer buffer = (ByteBuffer) request.getClientData();
                if (buffer != null) {
                    // After completion the position equals the bytes received: a 64-byte buffer
                    // that got 12 bytes has position 12, so 12 bytes from the start of the array
                    // are passed on.
                    int readBytes = buffer.position();
                    if (readBytes > 0) {
                        UartLog.log("SDK接收到数据:" + readBytes + "  线程:" + Thread.currentThread().getId() + " 时间:" + System.currentTimeMillis());
                        // array() works here because every buffer comes from ByteBuffer.allocate,
                        // which gives an array-backed buffer.
                        DataQueue.enqueue(request.getEndpoint(), buffer.array(), readBytes);
                    }
                    buffer.clear();
                }

                // The completed buffer is not returned to freeBuffers; the next read gets a spare
                // or a newly allocated buffer.
                buffer = freeBuffers.poll();
                if (buffer == null) {
                    buffer = ByteBuffer.allocate(packetSize);
                } else {
                    buffer.clear();
                }
                request.setClientData(buffer);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    request.queue(buffer);
                } else {
                    request.queue(buffer, packetSize);
                }
                // Pauses 0.1 ms after each completed read and 0.02 ms when requestWait returned
                // null.
                pause(0, 100000);
            } else {
                pause(0, 20000);
            }
        }
    }

}
