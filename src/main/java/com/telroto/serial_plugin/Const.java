/*
 * String keys and status codes shared by the plugin: JS config objects are read with the device
 * and serial keys, and every reply is a JSON object built from STATUS, MESSAGE and, on success,
 * DATA. Keys under the callback headings label fields of the data and modem-status payloads.
 */
package com.telroto.serial_plugin;

public class Const {
    // 回调数据键
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String DATA = "data";
    // 状态码
    public static final String STATUS_SUCCESS = "2000";
    public static final String STATUS_FAIL_CONNECT = "2001"; //连接失败
    public static final String NO_PERMISSION = "2002"; //无权限
    public static final String STATUS_FAIL_NO_DEVICE = "2003"; //无设备
    public static final String STATUS_FAIL_NO_FOUND = "2004"; //未找到
    public static final String STATUS_UN_SUPPORT = "2005"; //不支持
    public static final String STATUS_UNKNOWN_ERROR = "2006"; //未知错误

    //callBack keys
    public static final String DEVICE_ID = "deviceId"; //设备ID
    public static final String VALID = "valid";
    public static final String SERIAL_NUMBER = "serialNumber"; //串口序号

    public static final String SERIAL_BAUD = "baud";

    /**
     * Same key text as DATA: setSerialParameter reads "data" as an integer count of data bits,
     * while writeData reads "data" as a hex string.
     */
    public static final String SERIAL_DATA = "data"; //串口数据位

    public static final String SERIAL_STOP = "stop"; //串口停止位

    public static final String SERIAL_PARITY = "parity"; //串口校验位

    public static final String SERIAL_FLOW = "flow"; //流控

    public static final String SERIAL_ERROR_TYPE = "serialErrorType"; // 串口错误类型

    //callback keys
    public static final String TYPE = "type"; //变化类型

    public static final String DEVICE = "device";
    public static final String IS_DCD_RAISED = "isDCDRaised";
    public static final String IS_DSR_RAISED = "isDSRRaised";
    public static final String IS_CTS_RAISED = "isCTSRaised";
    public static final String IS_RING_RAISED = "isRINGRaised";

    //回调条件
    public static final String IS_DEFAULT_CALLBACK = "isDefault"; // 是否默认callback

}
