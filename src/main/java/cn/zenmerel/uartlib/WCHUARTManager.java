/*
 * Drives CDC serial chips through the Android USB host API. enumDevice filters the attached
 * devices by ChipType2, and requestPermission and the broadcast receiver report back to a single
 * IUsbStateChange listener. openDevice pairs communication and data interfaces into
 * SerialChannels, claims them and starts two read threads per port. Open devices live in a map
 * keyed by device name, which every later call reaches through getOpened, while ModemRecordStore
 * keeps each port's control-line bits and flow flag. init must run first, because it fetches the
 * UsbManager that the other methods use; after that a device must be permitted, opened and finally
 * disconnected.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chip.serial.SerialChannel;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.chipImpl.type.ChipType2;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.record.ModemRecordStore;
import cn.zenmerel.uartlib.transfer.DataReceiver;
import cn.zenmerel.uartlib.transfer.TimeoutReadThread;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理WCH的CDC串口芯片：枚举、权限、打开关闭、串口参数、收发数据及Modem状态。
 * Port i of a chip is its i-th communication interface with its i-th data interface.
 */
public class WCHUARTManager {
    private static final String ACTION_USB_PERMISSION = "cn.zenmerel.uartlib.USB_PERMISSION";
    // CDC类请求
    private static final int REQUEST_TYPE_CLASS = 0x21;
    /**
     * Request codes from the CDC PSTN subclass, each sent by classRequest to one port's
     * communication interface.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    /**
     * Milliseconds a control transfer may take before it fails with a negative result.
     */
    private static final int CONTROL_TIMEOUT = 1000;
    /**
     * bNotification value of a SERIAL_STATE notification, checked in byte 1 of each packet from
     * the notify endpoint.
     */
    private static final int NOTIFICATION_SERIAL_STATE = 0x20;
    /**
     * TimeoutReadThread reads with blocking bulk transfers of this timeout (ms).
     */
    private static final int READ_TIMEOUT = 100;

    /**
     * volatile so that the double-checked getInstance never hands out a half-built object.
     */
    private static volatile WCHUARTManager instance;

    /**
     * Null until init runs, and every USB call goes through it.
     */
    private UsbManager usbManager;
    /**
     * May stay null, in which case the receiver drops every USB broadcast.
     */
    private IUsbStateChange usbStateListener;
    /**
     * Keyed by UsbDevice.getDeviceName(). An entry exists from the end of a successful openDevice
     * until disconnect removes it.
     */
    private final ConcurrentHashMap<String, OpenedDevice> openedDevices = new ConcurrentHashMap<>();

    /**
     * An open device: its connection, its ports and the threads that read them.
     */
    private static class OpenedDevice {
        UsbDeviceConnection connection;
        ArrayList<SerialChannel> channels;
        /**
         * Every thread started for the device, both kinds for every port, so that disconnect can
         * stop them all.
         */
        ArrayList<TimeoutReadThread> readThreads = new ArrayList<>();
        /**
         * volatile because the caller's thread sets these while read threads read them once per
         * packet, so a new registration applies from the next packet on.
         */
        volatile IDataCallback dataCallback;
        volatile IModemStatus modemStatus;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once, so the null check and the call use the same listener even if
            // setUsbStateListener runs in between.
            IUsbStateChange listener = usbStateListener;
            if (listener == null)
                return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.usbDeviceAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.usbDeviceDetach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing EXTRA_PERMISSION_GRANTED counts as denied.
                listener.usbDevicePermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    };

    /**
     * The lock is taken only while instance is still null.
     */
    public static WCHUARTManager getInstance() {
        if (instance == null) {
            synchronized (WCHUARTManager.class) {
                if (instance == null) {
                    instance = new WCHUARTManager();
                }
            }
        }
        return instance;
    }

    public static int getReadTimeout() {
        return READ_TIMEOUT;
    }

    /**
     * 监听USB插入、拔出及权限结果。
     */
    public void init(Application application) {
        // Before this runs, enumDevice, requestPermission and openDevice fail with a
        // NullPointerException on this field.
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From Android 13 on, registering needs an export flag. A non-exported receiver still gets
        // the system's attach and detach broadcasts and this app's own permission broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Replaces any earlier listener, and null stops all USB callbacks.
     */
    public void setUsbStateListener(IUsbStateChange usbStateListener) {
        this.usbStateListener = usbStateListener;
    }

    /**
     * The attached devices that are chips this library drives.
     */
    public ArrayList<UsbDevice> enumDevice() {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        // Devices are matched on vendor and product ID only, and the list is empty when no
        // supported chip is attached.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (ChipType2.of(device) != null)
                devices.add(device);
        }
        return devices;
    }

    /**
     * The answer comes back as usbDevicePermission of the IUsbStateChange listener.
     */
    public void requestPermission(Context context, UsbDevice device) {
        // setPackage makes the broadcast explicit, so it reaches only this app's receiver
        // registered in init.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // The system adds the device and the answer to the intent, so it must be mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    public boolean isConnected(UsbDevice device) {
        // Only devices opened through this manager count, and a null device is never connected.
        return device != null && openedDevices.containsKey(device.getDeviceName());
    }

    /**
     * Opens the device and starts reading its ports: data reach the IDataCallback, SERIAL_STATE
     * notifications the IModemStatus. False when the system gives no connection or interface.
     */
    public boolean openDevice(UsbDevice device) throws UartLibException {
        // The chip type, the permission and the interface layout are all checked before the device
        // is opened, so a failed check leaves nothing to close.
        ChipType2 chipType = ChipType2.of(device);
        if (chipType == null)
            throw new ChipException("the device is not a supported chip");
        if (!usbManager.hasPermission(device))
            throw new NoPermissionException("no permission to open the device");
        ArrayList<UsbInterface> controlInterfaces = new ArrayList<>();
        ArrayList<UsbInterface> dataInterfaces = new ArrayList<>();
        // Interfaces are collected in the device's own order, which decides which communication
        // and data interfaces make port 0, port 1 and so on.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                controlInterfaces.add(usbInterface);
            else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                dataInterfaces.add(usbInterface);
        }
        int serialCount = chipType.getSerialCount();
        // Spare interfaces beyond the port count are ignored, but too few is an error; a CH342,
        // for example, needs two of each.
        if (controlInterfaces.size() < serialCount || dataInterfaces.size() < serialCount)
            throw new ChipException("the device lacks the CDC interfaces of " + chipType);

        // A null connection is reported as false, not as an exception.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null)
            return false;
        OpenedDevice opened = new OpenedDevice();
        opened.connection = connection;
        opened.channels = new ArrayList<>();
        for (int i = 0; i < serialCount; i++) {
            SerialChannel channel = new SerialChannel(controlInterfaces.get(i), dataInterfaces.get(i));
            // Claiming with force detaches any kernel driver bound to the interface.
            if (!connection.claimInterface(channel.getControlInterface(), true)
                    || !connection.claimInterface(channel.getDataInterface(), true)) {
                // On a failed claim the whole connection is closed and nothing is recorded, so the
                // device is not listed as open.
                connection.close();
                return false;
            }
            opened.channels.add(channel);
        }
        // The modem record and the map entry are added before any read thread starts, so calls
        // made as soon as data flows find the device open.
        ModemRecordStore.getInstance().register(device, serialCount);
        openedDevices.put(device.getDeviceName(), opened);
        for (int i = 0; i < serialCount; i++) {
            final int port = i;
            final SerialChannel channel = opened.channels.get(i);
            // Each port gets one thread for bulk data and one for notifications, so a two-port
            // chip runs four threads.
            startReading(opened, port, chipType, channel.getReadEndpoint(), new DataReceiver.Callback() {
                @Override
                public void onReceive(UsbEndpoint endpoint, byte[] data, int len) {
                    // The callback is read on each packet, so data arriving before
                    // registerDataCallback is dropped.
                    IDataCallback dataCallback = opened.dataCallback;
                    if (dataCallback != null)
                        dataCallback.onData(port, data, len);
                }
            });
            startReading(opened, port, chipType, channel.getNotifyEndpoint(), new DataReceiver.Callback() {
                @Override
                public void onReceive(UsbEndpoint endpoint, byte[] data, int len) {
                    // The modem callback is passed as it stands at that moment, and onNotification
                    // still counts errors when it is null.
                    onNotification(opened.modemStatus, channel, port, data, len);
                }
            });
        }
        return true;
    }

    private void startReading(OpenedDevice opened, int port, ChipType2 chipType, UsbEndpoint endpoint,
                              DataReceiver.Callback callback) {
        TimeoutReadThread readThread = new TimeoutReadThread(port, chipType, opened.connection, endpoint);
        readThread.setListener(callback);
        // Added to readThreads before the thread starts, so disconnect always finds it.
        opened.readThreads.add(readThread);
        new Thread(readThread).start();
    }

    /**
     * CDC SERIAL_STATE: an 8-byte header (bNotification at byte 1), then the state bitmap in
     * bytes 8 and 9. Errors are counted even while no IModemStatus is registered.
     */
    private void onNotification(IModemStatus modemStatus, SerialChannel channel, int port, byte[] data, int len) {
        // Shorter packets and other notification types are ignored.
        if (len < 10 || (data[1] & 0xFF) != NOTIFICATION_SERIAL_STATE)
            return;
        // A little-endian 16-bit bitmap: byte 8 = 0x22 and byte 9 = 0x00 give state 0x22, meaning
        // DSR is raised and there is a parity error.
        int state = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        boolean frameError = (state & 0x10) != 0;
        boolean parityError = (state & 0x20) != 0;
        boolean overrunError = (state & 0x40) != 0;
        // Errors are counted before any callback, so a query made from inside a callback already
        // sees the new count.
        if (frameError)
            channel.countError(SerialErrorType.FRAME);
        if (parityError)
            channel.countError(SerialErrorType.PARITY);
        if (overrunError)
            channel.countError(SerialErrorType.OVERRUN);
        // Without a callback, counting the errors is all that happens. Otherwise bit 0x01 is
        // reported as DCD, 0x02 as DSR and 0x08 as RING, the status call comes first, and then
        // there is one call per error bit.
        if (modemStatus == null)
            return;
        // CDC carries no CTS state.
        modemStatus.onStatusChanged(port, (state & 0x01) != 0, (state & 0x02) != 0, false, (state & 0x08) != 0);
        if (frameError)
            modemStatus.onFrameError(port);
        if (parityError)
            modemStatus.onParityError(port);
        if (overrunError)
            modemStatus.onOverrunError(port);
    }

    private OpenedDevice getOpened(UsbDevice device) throws UartLibException {
        // A null device and a device that is not open both end in the same UartLibException.
        OpenedDevice opened = device == null ? null : openedDevices.get(device.getDeviceName());
        if (opened == null)
            throw new UartLibException("the device is not open");
        return opened;
    }

    public int getSerialCount(UsbDevice device) throws UartLibException {
        // Equals the chip type's port count, since openDevice claims exactly that many ports.
        return getOpened(device).channels.size();
    }

    /**
     * Stops reading, releases the interfaces and closes the device.
     */
    public void disconnect(UsbDevice device) {
        // The entry is removed first, so a second disconnect finds nothing to do. The device must
        // not be null.
        OpenedDevice opened = openedDevices.remove(device.getDeviceName());
        if (opened == null)
            return;
        // Readers are told to stop before the interfaces are released and the connection is
        // closed.
        for (TimeoutReadThread readThread : opened.readThreads)
            readThread.stop();
        for (SerialChannel channel : opened.channels) {
            opened.connection.releaseInterface(channel.getControlInterface());
            opened.connection.releaseInterface(channel.getDataInterface());
        }
        opened.connection.close();
        ModemRecordStore.getInstance().unregister(device);
    }

    public void registerDataCallback(UsbDevice device, IDataCallback dataCallback) throws UartLibException {
        // Replaces any earlier callback. With null, data are still read but not delivered.
        getOpened(device).dataCallback = dataCallback;
    }

    public void registerModemStatusCallback(UsbDevice device, IModemStatus modemStatus) throws UartLibException {
        // With null, modem callbacks stop but error counting goes on.
        getOpened(device).modemStatus = modemStatus;
    }

    public int querySerialErrorCount(UsbDevice device, int serialNumber, SerialErrorType type) throws UartLibException {
        // Counts start again from zero at each open, since each open builds new channels. A port
        // index outside 0 to ports-1 throws IndexOutOfBoundsException from the list.
        return getOpened(device).channels.get(serialNumber).getErrorCount(type);
    }

    /**
     * SET_LINE_CODING: baud (32 bits, little-endian), stop bits (0 for one, 2 for two), parity
     * (0 none, 1 odd, 2 even, 3 mark, 4 space) and data bits.
     */
    public boolean setSerialParameter(UsbDevice device, int serialNumber, int baud, int dataBit, int stopBit,
                                      int parity, boolean flow) throws UartLibException {
        // Worked example: baud 9600 (0x2580), data 8, stop 1 and parity 0 give 80 25 00 00 00 00
        // 08. Any stop value other than 2 is sent as one stop bit.
        byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                (byte) (stopBit == 2 ? 2 : 0), (byte) parity, (byte) dataBit};
        if (classRequest(device, serialNumber, SET_LINE_CODING, 0, lineCoding) < 0)
            return false;
        // The flow flag is stored only after the chip has accepted the line coding, and nothing
        // here sends it to the chip.
        ModemRecordStore.getInstance().setFlow(device, serialNumber, flow);
        return true;
    }

    public boolean setDTR(UsbDevice device, int serialNumber, boolean valid) throws UartLibException {
        // DTR is bit 0 and RTS is bit 1 of the CDC control line state.
        return setControlLine(device, serialNumber, 0x01, valid);
    }

    public boolean setRTS(UsbDevice device, int serialNumber, boolean valid) throws UartLibException {
        return setControlLine(device, serialNumber, 0x02, valid);
    }

    public boolean setBreak(UsbDevice device, int serialNumber, boolean valid) throws UartLibException {
        // In CDC, a SEND_BREAK duration of 0xFFFF holds the break until a later request with 0
        // ends it.
        return classRequest(device, serialNumber, SEND_BREAK, valid ? 0xFFFF : 0, null) >= 0;
    }

    /**
     * SET_CONTROL_LINE_STATE sends both lines at once, so the port's lines are kept as its modem
     * value in ModemRecordStore.
     */
    private boolean setControlLine(UsbDevice device, int serialNumber, int bit, boolean valid) throws UartLibException {
        // Worked example: with the lines at 0, setRTS true sends 0x02, then setDTR true sends
        // 0x03, then setRTS false sends 0x01.
        int modem = ModemRecordStore.getInstance().getModem(device, serialNumber);
        modem = valid ? modem | bit : modem & ~bit;
        if (classRequest(device, serialNumber, SET_CONTROL_LINE_STATE, modem, null) < 0)
            return false;
        // Saved only after the transfer succeeded, so the store keeps matching what the chip last
        // accepted.
        ModemRecordStore.getInstance().setModem(device, serialNumber, modem);
        return true;
    }

    private int classRequest(UsbDevice device, int serialNumber, int request, int value, byte[] data) throws UartLibException {
        OpenedDevice opened = getOpened(device);
        // CDC class requests name the port's communication interface number in wIndex, and
        // serialNumber must be a valid port index.
        int index = opened.channels.get(serialNumber).getControlInterface().getId();
        // Returns the transfer's byte count, or a negative value on failure; the callers treat
        // only negative results as failure.
        return opened.connection.controlTransfer(REQUEST_TYPE_CLASS, request, value, index,
                data, data == null ? 0 : data.length, CONTROL_TIMEOUT);
    }

    /**
     * Returns the number of bytes written, or a negative value when the transfer failed.
     */
    public int syncWriteData(UsbDevice device, int serialNumber, byte[] data, int length, int timeout) throws UartLibException {
        OpenedDevice opened = getOpened(device);
        // Sends on the port's bulk OUT endpoint. length must not exceed data.length, and timeout
        // is in milliseconds, with 0 meaning no limit.
        return opened.connection.bulkTransfer(opened.channels.get(serialNumber).getWriteEndpoint(), data, length, timeout);
    }
}
