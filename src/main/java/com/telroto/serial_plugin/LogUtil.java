/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.telroto.serial_plugin;

import android.util.Log;

public class LogUtil {
    public static void d(String msg) {
        Log.d("UARTLibLOG", msg);
    }
}
