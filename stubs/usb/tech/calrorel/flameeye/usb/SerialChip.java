package tech.calrorel.flameeye.usb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a USB serial chip (no USB device exists here): a USB device of the given vendor and
 * product with, per port, a CDC communication interface (interrupt IN endpoint) and a CDC data
 * interface (bulk IN and OUT). What its IN endpoints give is what the run has it send; what its
 * OUT endpoints and control requests get is kept for the run to read.
 */
public class SerialChip {
    private static final Map<String, SerialChip> CHIPS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

    /** One control transfer the chip received. */
    public static class Control {
        public final int requestType, request, value, index;
        public final byte[] data;

        Control(int requestType, int request, int value, int index, byte[] data) {
            this.requestType = requestType;
            this.request = request;
            this.value = value;
            this.index = index;
            this.data = data;
        }
    }

    public final UsbDevice device;
    private final UsbInterface[] controlInterfaces;
    private final UsbEndpoint[] notifyEndpoints, readEndpoints, writeEndpoints;
    private final Map<UsbEndpoint, LinkedBlockingDeque<byte[]>> toHost = new ConcurrentHashMap<>();
    private final Map<UsbEndpoint, ByteArrayOutputStream> fromHost = new ConcurrentHashMap<>();
    public final List<Control> controls = new CopyOnWriteArrayList<>();

    /** A chip on bus 1 at the next free address, so its device id is 1000 + that address. */
    public SerialChip(int vendorId, int productId, int serialCount) {
        controlInterfaces = new UsbInterface[serialCount];
        notifyEndpoints = new UsbEndpoint[serialCount];
        readEndpoints = new UsbEndpoint[serialCount];
        writeEndpoints = new UsbEndpoint[serialCount];
        UsbInterface[] interfaces = new UsbInterface[2 * serialCount];
        for (int i = 0; i < serialCount; i++) {
            notifyEndpoints[i] = new UsbEndpoint(UsbConstants.USB_DIR_IN | (3 * i + 1), UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1);
            readEndpoints[i] = new UsbEndpoint(UsbConstants.USB_DIR_IN | (3 * i + 2), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            writeEndpoints[i] = new UsbEndpoint(UsbConstants.USB_DIR_OUT | (3 * i + 3), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            controlInterfaces[i] = new UsbInterface(2 * i, 0, "CDC Serial", UsbConstants.USB_CLASS_COMM, 2, 1);
            controlInterfaces[i].setEndpoints(new UsbEndpoint[]{notifyEndpoints[i]});
            interfaces[2 * i] = controlInterfaces[i];
            interfaces[2 * i + 1] = new UsbInterface(2 * i + 1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            interfaces[2 * i + 1].setEndpoints(new UsbEndpoint[]{readEndpoints[i], writeEndpoints[i]});
            toHost.put(notifyEndpoints[i], new LinkedBlockingDeque<>());
            toHost.put(readEndpoints[i], new LinkedBlockingDeque<>());
            fromHost.put(writeEndpoints[i], new ByteArrayOutputStream());
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "Serial", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", NEXT_ADDRESS.getAndIncrement());
        String serial = "SN" + name.substring(name.length() - 3);
        device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0, "WCH",
                "USB Serial", "3.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
        CHIPS.put(name, this);
    }

    static SerialChip of(UsbDevice device) {
        return CHIPS.get(device.getDeviceName());
    }

    private static ShadowUsbManager usbManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Plugs the chip in, with or without the app's permission to open it. */
    public void attach(boolean hasPermission) {
        usbManager().addOrUpdateUsbDevice(device, hasPermission);
    }

    /** Unplugs the chip: it leaves the device list and the system says it is detached. */
    public void detach() {
        usbManager().removeUsbDevice(device);
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The chip receives these bytes on the port's line and sends them to the host. */
    public void send(int port, byte[] data) {
        toHost.get(readEndpoints[port]).add(data.clone());
    }

    /** The chip sends a CDC SERIAL_STATE notification with this state bitmap for the port. */
    public void sendSerialState(int port, int state) {
        int index = controlInterfaces[port].getId();
        toHost.get(notifyEndpoints[port]).add(new byte[]{(byte) 0xA1, 0x20, 0, 0, (byte) index, 0, 2, 0,
                (byte) state, (byte) (state >> 8)});
    }

    /** All the bytes the host wrote to the port. */
    public byte[] written(int port) {
        return fromHost.get(writeEndpoints[port]).toByteArray();
    }

    int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Writes always take every byte at once and ignore the timeout. A real bulk transfer
            // to a device can fail or time out and return a negative value.
            fromHost.get(endpoint).write(buffer, offset, length);
            return length;
        }
        LinkedBlockingDeque<byte[]> queue = toHost.get(endpoint);
        byte[] packet;
        try {
            // A timeout of 0 waits without limit, as on a device.
            packet = timeout == 0 ? queue.take() : queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (packet == null)
            return -1;
        int len = Math.min(length, packet.length);
        System.arraycopy(packet, 0, buffer, offset, len);
        if (len < packet.length)
            queue.addFirst(Arrays.copyOfRange(packet, len, packet.length));
        return len;
    }

    int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        // Every control request is accepted and answered with the requested length. On Android a
        // device can refuse a request, and the transfer then returns a negative value.
        controls.add(new Control(requestType, request, value, index,
                buffer == null ? new byte[0] : Arrays.copyOf(buffer, length)));
        return length;
    }
}
