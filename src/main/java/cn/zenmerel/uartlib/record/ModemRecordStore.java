/*
 * Per-device, per-port store like the byte-based variant, but modem values are int, and the flow
 * accessors never throw. setFlow logs and ignores an unknown device or port, and getFlow logs and
 * returns false. The modem accessors still throw UartLibException for an unknown device or port,
 * so register must come before them. State lives in two concurrent outer maps holding plain
 * HashMaps that are updated in place.
 */
package cn.zenmerel.uartlib.record;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.util.UartLog;
import cn.zenmerel.uartlib.exception.UartLibException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ModemRecordStore {
    /**
     * Port number to the last int modem value stored; filled with 0 for ports 0 to portNum-1 at
     * registration.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemRecords;
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords;

    public ModemRecordStore() {
        modemRecords = new ConcurrentHashMap<>();
        flowRecords = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking on the class; the volatile instance field lets other threads see the
     * finished object.
     */
    public static ModemRecordStore getInstance() {
        if (instance == null) {
            synchronized (ModemRecordStore.class) {
                if (instance == null) {
                    instance = new ModemRecordStore();
                }
            }
        }
        return instance;
    }

    private static volatile ModemRecordStore instance;

    //设备移除，删除该设备的记录
    public void unregister(UsbDevice device) {
        modemRecords.remove(device);
        flowRecords.remove(device);
    }

    /**
     * 设备注册
     */
    public void register(UsbDevice device, int portNum) {
        // Registering again keeps the old table and its port count rather than resizing it.
        if (!modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = new HashMap<>();
            // A portNum of 0 or less creates an empty table, so getModem and setModem throw for
            // every port of that device.
            for (int i = 0; i < portNum; i++) {
                modemRecord.put(i, 0);
            }
            modemRecords.put(device, modemRecord);
        } else {
            UartLog.log("the device already has modem record");
        }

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
    public void setModem(UsbDevice device, int serialNum, int value) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = modemRecords.get(device);
            if (modemRecord != null && modemRecord.containsKey(serialNum)) {
                modemRecord.put(serialNum, value);
                // Re-stores the same inner map reference, which was already updated in place.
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
    public void setFlow(UsbDevice device, int serialNum, boolean value) {
        // Unlike setModem, an unknown device or port is only logged, and the value is discarded.
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNum)) {
                flowRecord.put(serialNum, value);
                flowRecords.put(device, flowRecord);
            } else {
                UartLog.log("this device has no modem record about the serial");
            }
        } else {
            UartLog.log("this device has no flow record");
        }
    }

    /**
     * 获取记录中对应设备串口的modem
     */
    public int getModem(UsbDevice device, int serialNum) throws UartLibException {
        int modem;
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = modemRecords.get(device);
            if (modemRecord != null && modemRecord.containsKey(serialNum)) {
                Integer modemValue = modemRecord.get(serialNum);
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
    public boolean getFlow(UsbDevice device, int serialNum) {
        // false is the result for an unknown device, an unknown port or a null entry, so callers
        // cannot tell these cases from a stored false.
        boolean flow = false;
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNum)) {
                Boolean flowValue = flowRecord.get(serialNum);
                if (flowValue != null) {
                    flow = flowValue;
                } else {
                    UartLog.log("this serial's flow is null");
                }
            } else {
                UartLog.log("this device has no flow record about the serial");
            }
        } else {
            UartLog.log("this device has no flow record");
        }
        return flow;
    }
}
