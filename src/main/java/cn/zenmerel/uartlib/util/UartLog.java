/*
 * Writes debug-level log lines under one fixed tag for the library.
 */
package cn.zenmerel.uartlib.util;

import android.util.Log;

public class UartLog {
    public static void log(String msg) {
        Log.d("UARTLibLOG", msg);
    }
}
