/*
 * A singleton RequestManager that gives each registered endpoint an array of 16 UsbRequests, each
 * with its own buffer sized to the endpoint's max packet. Only the request at the endpoint's
 * current index is used. register() sets that index to 0 and queues the request there, and queue()
 * and getBuffer() act on that same request. The maps are plain HashMaps with no locking.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MultiRequestManager implements RequestManager {
    private static volatile MultiRequestManager instance;
    private HashMap<UsbEndpoint, UsbRequest[]> requestsByEndpoint = new HashMap<>();
    private HashMap<UsbEndpoint, Integer> indexByEndpoint = new HashMap<>();
    private HashMap<UsbRequest, ByteBuffer> buffersByRequest = new HashMap<>();
    private int requestsPerEndpoint = 16;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static MultiRequestManager getInstance() {
        if (instance == null) {
            synchronized (MultiRequestManager.class) {
                if (instance == null)
                    instance = new MultiRequestManager();
            }
        }
        return instance;
    }


    /**
     * Returns -1 for an unregistered endpoint, so getRequest returns null.
     */
    private int currentIndex(UsbEndpoint endpoint) {
        Integer i = indexByEndpoint.get(endpoint);
        return i == null ? -1 : i;
    }

    @Override
    public UsbRequest getRequest(UsbEndpoint endpoint) {
        int i = currentIndex(endpoint);
        if (i < 0)
            return null;
        UsbRequest[] endpointRequests = requestsByEndpoint.get(endpoint);
        // Bounds check against the request array; with index 0 and 16 requests it returns the
        // first one.
        if (endpointRequests != null && endpointRequests.length > i)
            return endpointRequests[i];
        return null;
    }

    @Override
    public void register(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        int packetSize = endpoint.getMaxPacketSize();
        UsbRequest[] endpointRequests = new UsbRequest[requestsPerEndpoint];
        for (int j = 0; j < requestsPerEndpoint; ++j) {
            ByteBuffer buffer = ByteBuffer.allocate(packetSize);
            UsbRequest request = new UsbRequest();
            request.initialize(connection, endpoint);
            // Buffers are keyed by request, so getBuffer finds the buffer through the current
            // request.
            buffersByRequest.put(request, buffer);
            endpointRequests[j] = request;
        }
        // Registering the same endpoint again replaces its array and resets the index to 0.
        requestsByEndpoint.put(endpoint, endpointRequests);
        indexByEndpoint.put(endpoint, 0);
        queue(endpoint);
    }

    @Override
    public void queue(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request != null) {
            ByteBuffer buffer = buffersByRequest.get(request);
            if (buffer != null) {
                // Clearing resets the position to 0 and the limit to capacity. After completion
                // the position then gives the bytes received; 10 bytes into a 64-byte buffer
                // leaves position 10.
                buffer.clear();
                request.queue(buffer, buffer.capacity());
            }
        }
    }

    @Override
    public ByteBuffer getBuffer(UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);
        if (request == null)
            return null;
        return buffersByRequest.get(request);
    }

}
