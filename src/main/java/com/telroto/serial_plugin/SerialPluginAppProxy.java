/*
 * Hooks app startup to initialise the UART manager with the Application before any module call,
 * and keeps that Application so getContext can hand it out statically.
 */
package com.telroto.serial_plugin;

import android.app.Application;
import android.content.Context;

import cn.zenmerel.uartlib.WCHUARTManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class SerialPluginAppProxy implements UniAppHookProxy {
    private static Application app;

    @Override
    public void onCreate(Application application) {
        app = application;
        WCHUARTManager.getInstance().init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }


    public static Context getContext() {
        return app;
    }

}
