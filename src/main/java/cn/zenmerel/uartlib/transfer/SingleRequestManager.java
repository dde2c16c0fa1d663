/*
 * A singleton RequestManager that holds one BufferedUsbRequest and one ByteBuffer, sized to the
 * max packet, for each endpoint. register() or reRegister() creates the request and queues it.
 * When a reader sees the request complete, it reads the data through getBuffer() and then calls
 * queue(), which clears the buffer and resubmits the request. cancel() cancels the request and
 * removes both map entries. queueRequest sets UsbRequest's private buffer and length fields by
 * reflection before queueing.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.util.UartLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

public class SingleRequestManager implements RequestManager {
    private static volatile SingleRequestManager instance;
    private HashMap<UsbEndpoint, UsbRequest> requestsByEndpoint = new HashMap<>();
    private HashMap<UsbRequest, ByteBuffer> buffersByRequest = new HashMap<>();

    public static SingleRequestManager getInstance() {
        if (instance == null) {
            synchronized (SingleRequestManager.class) {
                if (instance == null)
                    instance = new SingleRequestManager();
            }
        }
        return instance;
    }


    /**
     * Looks up the request before removing the endpoint, because the buffer map is keyed by
     * request.
     */
    private void removeEndpoint(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request != null)
            buffersByRequest.remove(request);
        requestsByEndpoint.remove(endpoint);
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint) {
        return requestsByEndpoint.get(endpoint);
    }

    @Override
    public void register(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        int packetSize = endpoint.getMaxPacketSize();
        ByteBuffer buffer = ByteBuffer.allocate(packetSize);
        // A BufferedUsbRequest is used so that its queue override also sets the hidden fields.
        UsbRequest request = new BufferedUsbRequest();
        request.initialize(connection, endpoint);
        requestsByEndpoint.put(endpoint, request);
        buffersByRequest.put(request, buffer);
        queue(endpoint);
    }

    /**
     * Reflection errors are printed and queueing goes ahead anyway. With a BufferedUsbRequest the
     * fields are set here and then set again in its queue override.
     */
    public void queueRequest(UsbRequest request, ByteBuffer buffer, int length) {
        try {
            Field bufferField = UsbRequest.class.getDeclaredField(BufferedUsbRequest.bufferFieldName);
            bufferField.setAccessible(true);
            Field lengthField = UsbRequest.class.getDeclaredField(BufferedUsbRequest.lengthFieldName);
            lengthField.setAccessible(true);
            bufferField.set(request, buffer);
            lengthField.setInt(request, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.queue(buffer, length);
    }

    /**
     * Same as register(), but it replaces any existing mapping for the endpoint without cancelling
     * the previous request.
     */
    void reRegister(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        UsbRequest request = new BufferedUsbRequest();
        request.initialize(connection, endpoint);
        requestsByEndpoint.put(endpoint, request);
        buffersByRequest.put(request, ByteBuffer.allocate(endpoint.getMaxPacketSize()));
        queue(endpoint);
    }

    @Override
    public synchronized void queue(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return;
        }
        ByteBuffer buffer = buffersByRequest.get(request);
        if (buffer != null) {
            buffer.clear();
            queueRequest(request, buffer, buffer.capacity());
        }
    }

    @Override
    public ByteBuffer getBuffer(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null)
            return null;
        return buffersByRequest.get(request);
    }


    /**
     * Returns quietly if no request is registered. Otherwise it cancels the pending transfer and
     * removes the request and its buffer.
     */
    public void cancel(UsbEndpoint endpoint) {
        UartLog.log(String.format(Locale.getDefault(), "UsbEndpoint %d stop", endpoint.getEndpointNumber()));
        UsbRequest request = getRequest(endpoint);
        if (request == null) {
            return;
        }
        UartLog.log("try cancel usbRequest " + endpoint.getEndpointNumber());
        request.cancel();
        removeEndpoint(endpoint);
    }
}
