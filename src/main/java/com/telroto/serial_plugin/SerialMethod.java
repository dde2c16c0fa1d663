/*
 * Exposes USB serial ports to uni-app JS through the UART manager singleton. enumDevice fills
 * deviceMap with the attached devices by id, openDevice looks a device up there and, on success,
 * copies it into devices, and every port call and listener registration then finds the device in
 * devices by its id, so enumerate and open must come first. closeDevice disconnects a device and
 * drops it from devices. Every reply is a JSON object with status, message and, on success, data.
 * One-shot replies use a plain invoke, while data, status and detach listeners use keep-alive
 * invokes so one JS callback can fire many times.
 */
package com.telroto.serial_plugin;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;

import com.alibaba.fastjson.JSONObject;
import com.telroto.serial_plugin.entity.SerialBaudBean;
import com.telroto.serial_plugin.entity.UsbDeviceBean;
import com.telroto.serial_plugin.utils.FormatUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialMethod extends UniModule {
    // readCountMap 按串口键记录各串口的读取计数。
    private HashMap<String, Integer> readCountMap =
            new HashMap<>();

    //devices: 用于保留已经成功打开的设备。
    private final Map<Integer, UsbDevice> devices = Collections.synchronizedMap(new ConcurrentHashMap<Integer, UsbDevice>());

    private ConcurrentHashMap<Integer, UsbDevice> reConnectDeviceMap;

    /**
     * Data listeners keyed by USB device id; key -1 holds the fallback set by
     * registerDefaultDataChangeCallback and is used for any device without its own entry.
     */
    private ConcurrentHashMap<Integer, UniJSCallback> onDataCallBackMap = new ConcurrentHashMap<>();

    /**
     * Status listeners keyed by device id; a later registration for the same id replaces the
     * entry.
     */
    private ConcurrentHashMap<Integer, UniJSCallback> onStatusCallbackMap = new ConcurrentHashMap<>();

    /**
     * Rebuilt from scratch on every enumDevice call, so openDevice and requestPermission only find
     * devices from the latest enumeration.
     */
    private ConcurrentHashMap<Integer, UsbDevice> deviceMap;

    /**
     * One detach listener for all devices; a new registration replaces it.
     */
    private UniJSCallback usbDeviceDetachCallback;

    /**
     * Reserved key for the fallback data callback in onDataCallBackMap.
     */
    private static final Integer DEFAULT_CALLBACK_IDX = -1;

    /**
     * Forwards only detach events to JS; attach and permission events are received and ignored.
     */
    private void monitorUSBState() {
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                if (usbDeviceDetachCallback != null) {
                    UsbDeviceBean usbDeviceBean = new UsbDeviceBean(usbDevice);
                    // Keep-alive lets the same JS callback receive every later detach; data is a
                    // UsbDeviceBean built from the detached device.
                    callSuccessBack(usbDeviceDetachCallback, usbDeviceBean, true);
                }
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {

            }

        });
    }

    @UniJSMethod(uiThread = true)
    public void usbFeatureSupported(UniJSCallback callback) {
        // Stays false below API 23 (M), even on hardware with USB host support.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = mUniSDKInstance.getContext().getPackageManager();
            result = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        }
        // data is the boolean itself, e.g. {status:"2000", data:true, message:"success"}.
        callSuccessBack(callback, result);
    }

    @UniJSMethod(uiThread = true)
    public void enumDevice(UniJSCallback callback) {
        try {
            ArrayList<UsbDevice> enumDevices = WCHUARTManager.getInstance().enumDevice();
            ArrayList<UsbDeviceBean> usbDeviceBeanList = new ArrayList<>();
            // A fresh map drops ids of devices that are no longer present in this enumeration.
            deviceMap = new ConcurrentHashMap<>();
            for (UsbDevice enumDevice : enumDevices) {
                // Keyed by getDeviceId, the same number JS later passes back as deviceId.
                deviceMap.put(enumDevice.getDeviceId(), enumDevice);
                usbDeviceBeanList.add(new UsbDeviceBean(enumDevice));
            }
            // A null callback skips the success reply; the error path relies on callBack's own
            // null check.
            if (callback != null) {
                callSuccessBack(callback, usbDeviceBeanList);
            }
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            // Any enumeration failure is answered once with "2006" and the exception message.
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void openDevice(JSONObject config, UniJSCallback callback) {
        // This read sits outside the try, so a missing deviceId throws on unboxing and no status
        // reply is sent.
        int deviceId = config.getInteger(Const.DEVICE_ID);
        // Looks in the enumerated map, not devices, because the device is not open yet.
        UsbDevice enumDevice = deviceMap.get(deviceId);
        // 判定当前设备是否已连接
        if (WCHUARTManager.getInstance().isConnected(enumDevice)) {
            LogUtil.d("The device is already connected. Unable to connect again.");
            // An already-open device gets "2001", the same code as a library connection failure,
            // so only the message tells them apart.
            callBack(callback, Const.STATUS_FAIL_CONNECT, "The device is already connected. Unable to connect again.", false);
            return;
        }

        try {
            // A false result still ends in a success reply, with flag false and serialCount 0.
            boolean flag = WCHUARTManager.getInstance().openDevice(enumDevice);
            int serialCount = 0;
            if (flag) {
                serialCount = WCHUARTManager.getInstance().getSerialCount(enumDevice);
                // Keys run over port indexes 0 to serialCount - 1; with 4 ports, the keys for 0,
                // 1, 2 and 3 each start at 0.
                for (int i = 0; i < serialCount; i++) {
                    // 初始化各串口的读取计数。
                    readCountMap.put(FormatUtil.getSerialKey(enumDevice, i), 0);
                }
                // Only a successful open puts the device in devices, which every port operation
                // and registration reads.
                addToReadDeviceSet(enumDevice);
            }
            // Reply data looks like {flag:true, serialCount:2}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("flag", flag);
            jsonObject.put("serialCount", serialCount);
            callSuccessBack(callback, jsonObject);
        } catch (ChipException e) {
            LogUtil.d(e.getMessage());
            // Chip errors are answered with "2005".
            callBack(callback, Const.STATUS_UN_SUPPORT, e.getMessage(), false);
        } catch (NoPermissionException e) {
            LogUtil.d(e.getMessage());
            // 此处弹出窗口，询问权限
            requestPermission(config);
            // The system prompt is only started here; the call still fails at once with "2002",
            // and JS must call openDevice again after the user answers.
            callBack(callback, Const.NO_PERMISSION, "do not have permission to connect device", false);
        } catch (UartLibException e) {
            LogUtil.d(e.getMessage());
            // Other library failures are answered with "2001".
            callBack(callback, Const.STATUS_FAIL_CONNECT, e.getMessage(), false);
        } catch (Exception e) {
            // Any other exception is rethrown unchecked, so the JS callback receives no reply.
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestPermission(JSONObject config) {
        // Reads deviceMap, so the device must come from an earlier enumDevice call.
        int deviceId = config.getInteger(Const.DEVICE_ID);
        UsbDevice enumDevice = deviceMap.get(deviceId);
        try {
            // Failures are only logged; this method takes no callback, so JS never learns the
            // outcome.
            WCHUARTManager.getInstance().requestPermission(mUniSDKInstance.getContext(), enumDevice);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void querySerialErrorCount(JSONObject config, UniJSCallback callback) {
        int deviceId = config.getInteger(Const.DEVICE_ID);
        // Reads devices, so the port's device must have been opened first.
        UsbDevice device = devices.get(deviceId);
        int serialNumber = config.getInteger(Const.SERIAL_NUMBER);
        String serialErrorTypeStr = config.getString(Const.SERIAL_ERROR_TYPE);
        try {
            // Either case is taken: "OVERRUN", or the lowercase "overrun" sent in status payloads.
            SerialErrorType errorType = SerialErrorType.valueOf(serialErrorTypeStr.toUpperCase(Locale.ROOT));
            // The count is per device, port number and error type.
            int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(device, serialNumber, errorType);
            LogUtil.d("serialErrorType: " + errorCount);
            // data is the integer count.
            callSuccessBack(callback, errorCount);
        } catch (Exception e) {
            e.printStackTrace();
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }


    @UniJSMethod(uiThread = true)
    public void setSerialParameter(JSONObject config, UniJSCallback callback) {
        // Parsing sits inside the try, so a missing key is logged and answered as a failure.
        try {
            // 当前串口传入配置
            int deviceId = config.getInteger(Const.DEVICE_ID);
            // Reads devices, so openDevice must have succeeded for this id.
            UsbDevice device = devices.get(deviceId);
            int serialNumber = config.getInteger(Const.SERIAL_NUMBER);

            // 设置串口参数
            SerialBaudBean serialBaud = new SerialBaudBean();
            serialBaud.setBaud(config.getInteger(Const.SERIAL_BAUD)); // 设置波特率
            serialBaud.setData(config.getInteger(Const.SERIAL_DATA)); // 设置数据位
            serialBaud.setStop(config.getInteger(Const.SERIAL_STOP)); // 设置停止位
            serialBaud.setParity(config.getInteger(Const.SERIAL_PARITY)); // 设置校验位
            // Unboxing a missing flow value throws NullPointerException, which the catch below
            // answers.
            serialBaud.setFlow(config.getBoolean(Const.SERIAL_FLOW)); // 设置流控
            // The config values pass through unchanged, e.g. baud 115200 and data 8 reach the
            // library as given; the returned boolean becomes the reply data.
            boolean flag = WCHUARTManager.getInstance().setSerialParameter(
                    device,
                    serialNumber,
                    serialBaud.getBaud(),
                    serialBaud.getData(),
                    serialBaud.getStop(),
                    serialBaud.getParity(),
                    serialBaud.isFlow()
            );
            callSuccessBack(callback, flag);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setRTS(JSONObject config, UniJSCallback callback) {
        try {
            int deviceId = config.getInteger(Const.DEVICE_ID);
            UsbDevice device = devices.get(deviceId);
            int serialNumber = config.getInteger(Const.SERIAL_NUMBER);
            // A missing valid flag throws on unboxing and is answered with "2006" by the catch.
            boolean valid = config.getBoolean(Const.VALID);
            // valid is passed straight to the library for this port.
            boolean flag = WCHUARTManager.getInstance().setRTS(device, serialNumber, valid);
            callSuccessBack(callback, flag);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setDTR(JSONObject config, UniJSCallback callback) {
        try {
            int deviceId = config.getInteger(Const.DEVICE_ID);
            UsbDevice device = devices.get(deviceId);
            int serialNumber = config.getInteger(Const.SERIAL_NUMBER);
            // Same shape as setRTS, but for the DTR line; a missing key ends in a "2006" reply.
            boolean valid = config.getBoolean(Const.VALID);
            boolean result = WCHUARTManager.getInstance().setDTR(device, serialNumber, valid);
            callSuccessBack(callback, result);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setBreak(JSONObject config, UniJSCallback callback) {
        try {
            int deviceId = config.getInteger(Const.DEVICE_ID);
            UsbDevice device = devices.get(deviceId);
            int serialNumber = config.getInteger(Const.SERIAL_NUMBER);
            boolean valid = config.getBoolean(Const.VALID);
            // Same shape as setRTS, for the break condition on this port.
            boolean result = WCHUARTManager.getInstance().setBreak(device, serialNumber, valid);
            callSuccessBack(callback, result);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void writeData(JSONObject config, UniJSCallback callback) {
        try {
            int deviceId = config.getInteger(Const.DEVICE_ID);
            UsbDevice device = devices.get(deviceId);
            int serialNumber = config.getInteger(Const.SERIAL_NUMBER);
            // data holds the bytes as a hex string, which FormatUtil turns into the raw bytes to
            // send.
            String data = config.getString(Const.DATA);
            byte[] toSend = FormatUtil.hexStringToBytes(data);
            // The whole converted array is written, with its length as the byte count, and 2000
            // passed as the last argument on every call.
            int result = WCHUARTManager.getInstance().syncWriteData(device, serialNumber, toSend, toSend.length, 2000);
            // data is the integer returned by syncWriteData.
            callSuccessBack(callback, result);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            callBack(callback, Const.STATUS_UNKNOWN_ERROR, e.getMessage(), false);
        }
    }

    // 以下是注册回调函数
    @UniJSMethod(uiThread = true)
    public void registerDefaultDataChangeCallback(
            UniJSCallback defaultDataCallback,
            UniJSCallback callback
    ) {
        // Stored under -1; data listeners use it for any device that has no callback of its own.
        onDataCallBackMap.put(DEFAULT_CALLBACK_IDX, defaultDataCallback);
        // Confirmation goes through the second callback as a one-shot reply with null data.
        callSuccessBack(callback, null);

    }

    @UniJSMethod(uiThread = true)
    public void registerUsbDeviceDetachCallback(
            UniJSCallback usbDeviceDetachCallback,
            UniJSCallback callback
    ) {
        this.usbDeviceDetachCallback = usbDeviceDetachCallback;
        // The listener is installed on each registration, so events reach the callback just
        // stored.
        monitorUSBState();
        callSuccessBack(callback, null);
    }

    @UniJSMethod(uiThread = true)
    public void registerDataChangeCallback(
            JSONObject config,
            UniJSCallback callback
    ) {
        int deviceId = config.getInteger(Const.DEVICE_ID);
        // Reads devices, so the device must be open.
        UsbDevice device = devices.get(deviceId);

        // isDefault missing or false stores this callback for the device; true stores nothing, so
        // the device's data goes to the -1 fallback.
        if (config.getBoolean(Const.IS_DEFAULT_CALLBACK) == null || !config.getBoolean(Const.IS_DEFAULT_CALLBACK)) {
            onDataCallBackMap.put(deviceId, callback);
        }
        // The listener is registered either way, and this method sends no reply of its own; the
        // first call of callback carries received data.
        registerDataCallback(device);
    }

    @UniJSMethod(uiThread = true)
    public void registerModemStatusChangeCallback(
            JSONObject config,
            UniJSCallback callback
    ) {
        int deviceId = config.getInteger(Const.DEVICE_ID);
        UsbDevice device = devices.get(deviceId);
        // Stored by id, while the listener below is handed the same callback directly.
        onStatusCallbackMap.put(deviceId, callback);
        // Wraps this callback in a new modem listener for the device.
        registerModemStatusCallback(device, callback);
    }


    @UniJSMethod(uiThread = true)
    public void closeDevice(JSONObject config, UniJSCallback callback) {
        int deviceId = config.getInteger(Const.DEVICE_ID);
        UsbDevice device = devices.get(deviceId);
        // Only opened devices are in devices; anything else is answered with "2003".
        if (device == null) {
            callBack(callback, Const.STATUS_FAIL_NO_DEVICE, "The device is not open.", false);
            return;
        }
        // Disconnect comes before removal; the id's entries in the data and status callback maps
        // stay, so a reopened device with the same id still finds its stored data callback.
        WCHUARTManager.getInstance().disconnect(device);
        removeDevice(device);
        callSuccessBack(callback, null);
    }


    /**
     * 功能： 数据接收。
     * 优先回调设备对应的callback，未注册时使用默认callback。
     */
    private void registerDataCallback(final UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] data, int len) {
                    // Copies just the first len bytes, so later conversion works on exactly the
                    // received data.
                    byte[] readBuffer = new byte[len];
                    System.arraycopy(data, 0, readBuffer, 0, len);
                    LogUtil.d(String.format(Locale.getDefault(), "serial %d receive data %d:%s",
                            serialNumber,
                            len,
                            FormatUtil.bytesToHexString(data, len)));

                    LogUtil.d(String.format("数据长度为%s",len));
                    LogUtil.d(FormatUtil.bytesToHexString(readBuffer, len));
                    // The converted result of the trimmed buffer is sent as reply data.
                    Object res = FormatUtil.bytesToHexStringArray(readBuffer,len);
                    // The device's own callback wins; otherwise the -1 fallback is used, and if
                    // neither exists callBack skips the null and the data is dropped.
                    UniJSCallback callback = onDataCallBackMap.get(usbDevice.getDeviceId()) == null
                            ? onDataCallBackMap.get(DEFAULT_CALLBACK_IDX)
                            : onDataCallBackMap.get(usbDevice.getDeviceId());
                    // Invoked directly from onData, unlike the status events below, which first
                    // move to the UI thread.
                    callSuccessBack(callback, res, true);
                }
            });
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
    }


    /**
     * 功能： Modem状态变化及串口错误监听。
     */
    private void registerModemStatusCallback(UsbDevice usbDevice, UniJSCallback onStatusCallback) {
        try {
            // One listener per device reports line-state changes and the three serial error kinds
            // to the same JS callback.
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {

                @Override
                public void onStatusChanged(int serialNumber, boolean isDCDRaised,
                                            boolean isDSRRaised, boolean isCTSRaised,
                                            boolean isRINGRaised) {

                    // The reply is built and sent on the UI thread.
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 在UI线程中回调
                            JSONObject res = new JSONObject();
                            // Example payload: {type:"onStatusChanged", device, serialNumber:0,
                            // isDCDRaised:true, isDSRRaised:false, isCTSRaised:true,
                            // isRINGRaised:false}.
                            res.put(Const.TYPE, "onStatusChanged");
                            res.put(Const.DEVICE, usbDevice);
                            res.put(Const.SERIAL_NUMBER, serialNumber);
                            res.put(Const.IS_DCD_RAISED, isDCDRaised);
                            res.put(Const.IS_DSR_RAISED, isDSRRaised);
                            res.put(Const.IS_CTS_RAISED, isCTSRaised);
                            res.put(Const.IS_RING_RAISED, isRINGRaised);
                            callSuccessBack(onStatusCallback, res, true);
                        }
                    });
                }

                @Override
                public void onOverrunError(int serialNumber) {

                    try {
                        // The count is queried only for the log; the payload sent to JS does not
                        // include it.
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.OVERRUN);
                        LogUtil.d("overrun error: " + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 在UI线程中回调
                            JSONObject res = new JSONObject();
                            res.put(Const.TYPE, "onOverrunError");
                            // The lowercase type string can be sent back as serialErrorType to
                            // querySerialErrorCount.
                            res.put(Const.SERIAL_ERROR_TYPE, "overrun");
                            res.put(Const.DEVICE, usbDevice);
                            res.put(Const.SERIAL_NUMBER, serialNumber);
                            callSuccessBack(onStatusCallback, res, true);
                        }
                    });
                }

                @Override
                public void onParityError(int serialNumber) {
                    try {
                        // As with overrun, the parity count is only logged.
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.PARITY);
                        LogUtil.d("parity error: " + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 在UI线程中回调
                            JSONObject res = new JSONObject();
                            res.put(Const.TYPE, "onParityError");
                            res.put(Const.SERIAL_ERROR_TYPE, "parity");
                            res.put(Const.DEVICE, usbDevice);
                            res.put(Const.SERIAL_NUMBER, serialNumber);
                            callSuccessBack(onStatusCallback, res, true);
                        }
                    });
                }

                @Override
                public void onFrameError(int serialNumber) {
                    try {
                        // As with overrun, the frame count is only logged.
                        int errorCount = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.FRAME);
                        LogUtil.d("frame error: " + errorCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 在UI线程中回调
                            JSONObject res = new JSONObject();
                            res.put(Const.TYPE, "onFrameError");
                            res.put(Const.SERIAL_ERROR_TYPE, "frame");
                            res.put(Const.DEVICE, usbDevice);
                            res.put(Const.SERIAL_NUMBER, serialNumber);
                            callSuccessBack(onStatusCallback, res, true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A failed registration is only printed; the caller gets no reply.
            e.printStackTrace();
        }
    }

    private void addToReadDeviceSet(UsbDevice usbDevice) {
        // Locks the synchronized map itself, the same lock its wrapper uses; a reopened device
        // with the same id replaces its entry.
        synchronized (devices) {
            devices.put(usbDevice.getDeviceId(), usbDevice);
        }
    }

    /**
     * 移除已打开设备集合内目标Device值。
     *
     * @param usbDevice 要移除的目标对象。
     */
    private void removeDevice(UsbDevice usbDevice) {
        synchronized (devices) {
            devices.remove(usbDevice.getDeviceId());
        }
    }

    /**
     * A null callback sends nothing, which lets callers pass optional callbacks.
     */
    private void callBack(UniJSCallback callback, JSONObject jsonObject, Boolean isKeepAlive) {
        if (callback != null) {
            // Keep-alive is used for listeners that fire repeatedly; plain invoke is used for
            // one-shot replies.
            if (isKeepAlive) {
                callback.invokeAndKeepAlive(jsonObject);
            } else {
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * Failure replies carry only status and message, e.g. {status:"2003", message:"The device is
     * not open."}.
     */
    private void callBack(UniJSCallback callback, String status, String message, Boolean isKeepAlive) {
        JSONObject res = new JSONObject();
        res.put(Const.STATUS, status);
        res.put(Const.MESSAGE, message);
        callBack(callback, res, isKeepAlive);

    }

    /**
     * Defaults to a one-shot reply.
     */
    private void callSuccessBack(UniJSCallback callback, Object data) {
        callSuccessBack(callback, data, false);
    }

    /**
     * Success shape: {status:"2000", data, message:"success"}; data may be null, as in
     * closeDevice.
     */
    private void callSuccessBack(UniJSCallback callback, Object data, Boolean isKeepAlive) {
        JSONObject res = new JSONObject();
        res.put(Const.STATUS, Const.STATUS_SUCCESS);
        res.put(Const.DATA, data);
        res.put(Const.MESSAGE, "success");
        callBack(callback, res, isKeepAlive);
    }
}
