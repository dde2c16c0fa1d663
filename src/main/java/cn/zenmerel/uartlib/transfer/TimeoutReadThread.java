/*
 * Reads one bulk IN endpoint in one of two modes, chosen by WCHUARTManager.getReadTimeout() on
 * each pass. With a nonzero timeout it makes blocking bulkTransfer calls into a 16 KiB array. With
 * zero it uses the request that SingleRequestManager registered at start: it waits on the
 * connection with requestWait, hands the buffer's filled bytes to the callback, and requeues the
 * request. stop() clears the flag and cancels the endpoint's request.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.util.UartLog;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class TimeoutReadThread implements Runnable {
    ByteBuffer dataBuffer = ByteBuffer.allocate(64);
    private final int bufferSize = 64;
    private byte[] buffer;
    private volatile boolean running = false;
    private DataReceiver.Callback listener;
    private int portIndex;
    private ChipType2 chipType;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;

    public TimeoutReadThread(int port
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

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // 16 KiB, so a single blocking read can return many packets.
        buffer = new byte[1024 * 16];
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
        UartLog.log(String.format(Locale.getDefault(), "串口%d %s", portIndex, msg));
    }

    @Override
    public void run() {
        log("Thread start " + endpoint.getEndpointNumber());
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // The request is registered only if the timeout is 0 at start; the requestWait branch
        // below depends on it.
        if (WCHUARTManager.getReadTimeout() == 0)
            SingleRequestManager.getInstance().register(connection, endpoint);
        while (running) {
            if (WCHUARTManager.getReadTimeout() != 0) {
                // In timeout mode only a positive count reaches the callback, and continue skips
                // the request path.
                int rl = connection.bulkTransfer(endpoint, buffer, buffer.length, WCHUARTManager.getReadTimeout());
                if (rl > 0) {
                    if (listener != null)
                        listener.onReceive(endpoint, buffer, rl);
                }
                continue;
            }
            if (connection == null)
                continue;
            log("开始等待" + endpoint.getEndpointNumber());
            UsbRequest request;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On Android O and later the wait is limited to 500 ms, so the loop can
                    // recheck running and the mode. Older versions block until some request
                    // completes.
                    request = connection.requestWait(500);
                } catch (TimeoutException e) {
                    continue;
                }
            } else {
                request = connection.requestWait();
            }
            log("等待结束 " + endpoint.getEndpointNumber());
            if (request != null) {
                log("本串口属于端点:" + endpoint.getEndpointNumber());
                // requestWait returns any completed request on this connection, which can belong
                // to another endpoint.
                if (!request.equals(SingleRequestManager.getInstance().getRequest(endpoint)))
                    log("该request属于其他端点");
                // Shadows the field: from here endpoint means the completed request's endpoint, so
                // the buffer lookup, the callback and the requeue all go to that endpoint.
                UsbEndpoint endpoint = request.getEndpoint();
                log("该request属于端点:" + request.getEndpoint().getEndpointNumber());
                ByteBuffer buffer = SingleRequestManager.getInstance().getBuffer(endpoint);
                if (buffer != null) {
                    // After completion the position is the number of bytes received. For example,
                    // 8 bytes into a 64-byte buffer gives rl 8, while bytes is the whole array.
                    int rl = buffer.position();
                    byte[] bytes = buffer.array();
                    if (rl > 0) {
                        if (listener != null)
                            listener.onReceive(endpoint, bytes, rl);
                    } else if (rl < 0) {
                        log("read error: " + rl);
                    }

                    // Requeued only after the callback returns, because queue() clears this same
                    // buffer.
                    SingleRequestManager.getInstance().queue(endpoint);
                } else {
                    log("该request的缓冲区不存在");
                }
            } else {
                log("get null request");
            }
        }
        log("Thread end " + endpoint.getEndpointNumber());
    }

    public interface DataListener {
        void onDataReceived(UsbEndpoint endpoint, byte[] data, int len);
    }
}
