/*
 * Converts between serial bytes and hex text in both directions and builds per-port string keys.
 * All methods are static and keep no state.
 */
package com.telroto.serial_plugin.utils;

import android.hardware.usb.UsbDevice;

import java.util.Locale;

public class FormatUtil {
    /**
     * 串口键：设备ID与串口序号，例如设备1001的串口0为"1001_0"。
     */
    public static String getSerialKey(UsbDevice device, int serialNumber) {
        return device.getDeviceId() + "_" + serialNumber;
    }

    /**
     * Two hex digits a byte, either case: "48656C6C6F" gives the bytes of "Hello".
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd-length string drops its last digit, so "ABC" gives one byte, 0xAB. A pair that is
        // not hex throws NumberFormatException, and an empty string gives an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The first len bytes as one string of upper-case hex digits, two a byte.
     */
    public static String bytesToHexString(byte[] bytes, int len) {
        return String.join("", bytesToHexStringArray(bytes, len));
    }

    /**
     * The first len bytes as an array of two-digit hex strings, the form JS receives.
     */
    public static String[] bytesToHexStringArray(byte[] bytes, int len) {
        String[] hexStrings = new String[len];
        for (int i = 0; i < len; i++) {
            // A negative byte is formatted unsigned, so (byte) 0xFE gives "FE", and Locale.ROOT
            // keeps the digits ASCII. A len larger than the array throws.
            hexStrings[i] = String.format(Locale.ROOT, "%02X", bytes[i]);
        }
        return hexStrings;
    }
}
