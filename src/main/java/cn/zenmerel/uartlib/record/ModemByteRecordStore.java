/*
 * Keeps, for each USB device, one modem byte and one flow-control flag per serial port, numbered 0
 * up to the port count given at registration. register builds both per-port tables, filled with
 * 0x00 and false; the set and get methods read or overwrite one entry, and unregister drops both
 * tables. Every setter and getter throws UartLibException for an unregistered device or a port
 * number outside the registered range, so register must run first. The outer maps are concurrent,
 * but each device's inner HashMap is shared and changed in place without locking.
 */
package cn.zenmerel.uartlib.record;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.util.UartLog;
import cn.zenmerel.uartlib.exception.UartLibException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存的modem为byte类型
 */
public class ModemByteRecordStore {
    /**
     * Outer key is the device; the inner map goes from port number to the last modem byte stored
     * for that port.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> modemRecords;
    /**
     * Parallel per-port flag table; register sizes it from the same portNum as the modem table.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords;

    /**
     * The constructor is public, so an instance made here has its own maps, separate from the one
     * returned by getInstance.
     */
    public ModemByteRecordStore() {
        modemRecords = new ConcurrentHashMap<>();
        flowRecords = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static ModemByteRecordStore getInstance() {
        if (instance == null) {
            synchronized (ModemByteRecordStore.class) {
                if (instance == null) {
                    instance = new ModemByteRecordStore();
                }
            }
        }
        return instance;
    }

    /**
     * volatile, which the double-checked locking in getInstance needs so other threads see a fully
     * built object.
     */
    private static volatile ModemByteRecordStore instance;

    //设备移除，删除该设备的记录
    public void unregister(UsbDevice device) {
        // Removing a device that was never registered changes nothing.
        modemRecords.remove(device);
        flowRecords.remove(device);
    }

    /**
     * 设备注册
     */
    public void register(UsbDevice device, int portNum) {
        // A second register keeps the existing values and port count: a device registered with 2
        // ports and then with 4 still has only ports 0 and 1.
        if (!modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = new HashMap<>();
            // A portNum of 0 or less leaves the table empty, so every later set or get for that
            // device throws the per-serial exception.
            for (int i = 0; i < portNum; i++) {
                modemRecord.put(i, (byte) 0x00);
            }
            modemRecords.put(device, modemRecord);
        } else {
            UartLog.log("the device already has modem record");
        }

        // Checked separately from the modem table, so a device missing only its flow table still
        // gets one.
        if (!flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = new HashMap<>();
            for (int i = 0; i < portNum; i++) {
                flowRecord.put(i, false);
            }
            flowRecords.put(device, flowRecord);
        } else {
            UartLog.log("the device already has flow record");
        }
    }

    /**
     * 设置设备modem数据
     */
    public void setModem(UsbDevice device, int serialNum, byte value) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = modemRecords.get(device);
            // setModem only overwrites ports that register created and never adds a new port
            // number.
            if (modemRecord != null && modemRecord.containsKey(serialNum)) {
                modemRecord.put(serialNum, value);
                // The inner map was already changed in place, so this put stores the same
                // reference again.
                modemRecords.put(device, modemRecord);
            } else {
                throw new UartLibException("this device has no modem record about the serial");
            }
        } else {
            throw new UartLibException("this device has no modem record");
        }
    }

    /**
     * 设置流控状态
     */
    public void setFlow(UsbDevice device, int serialNum, boolean value) throws UartLibException {
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            // Same rule as setModem: the port must already exist in the flow table.
            if (flowRecord != null && flowRecord.containsKey(serialNum)) {
                flowRecord.put(serialNum, value);
                flowRecords.put(device, flowRecord);
            } else {
                throw new UartLibException("this device has no modem record about the serial");
            }
        } else {
            throw new UartLibException("this device has no flow record");
        }
    }

    /**
     * 获取记录中对应设备串口的modem
     */
    public byte getModem(UsbDevice device, int serialNum) throws UartLibException {
        byte modem;
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = modemRecords.get(device);
            // Each failure gets its own message: unknown device, unknown port, or a null stored
            // value.
            if (modemRecord != null && modemRecord.containsKey(serialNum)) {
                Byte modemValue = modemRecord.get(serialNum);
                if (modemValue != null) {
                    modem = modemValue;
                } else {
                    throw new UartLibException("this serial's modem is null");
                }
            } else {
                throw new UartLibException("this device has no modem record about the serial");
            }
        } else {
            throw new UartLibException("this device has no modem record");
        }
        return modem;
    }

    /**
     * 获取记录中对应设备串口的流控状态
     */
    public boolean getFlow(UsbDevice device, int serialNum) throws UartLibException {
        boolean flow;
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            // Mirrors getModem for the flow table, throwing rather than returning a default.
            if (flowRecord != null && flowRecord.containsKey(serialNum)) {
                Boolean flowValue = flowRecord.get(serialNum);
                if (flowValue != null) {
                    flow = flowValue;
                } else {
                    throw new UartLibException("this serial's flow is null");
                }
            } else {
                throw new UartLibException("this device has no flow record about the serial");
            }
        } else {
            throw new UartLibException("this device has no flow record");
        }
        return flow;
    }

}
