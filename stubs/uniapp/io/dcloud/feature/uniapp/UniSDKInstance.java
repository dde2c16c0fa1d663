package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the uni-app host SDK (not served): the page instance a module runs in.
 */
public class UniSDKInstance {
    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }
}
