/*
 * Bridges an ambient-light sensor helper to JavaScript through uni-app module methods. init
 * fetches the shared LightSensorUtils instance once, initialises it with the SDK instance's
 * context, and registers the JS callback. start and stop then register or unregister the sensor on
 * that same instance, so init must run first or they dereference a null field. The private
 * callBack helpers build status/message envelopes, with "2000" marking success.
 */
package com.calrorel.upper_tool;

import com.alibaba.fastjson.JSONObject;
import com.calrorel.upper_tool.utils.LightSensorUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LightSensorTool extends UniModule {
    /**
     * Null until the first init call; start and stop both rely on it being set.
     */
    private LightSensorUtils mLightSensorUtils;

    @UniJSMethod(uiThread = true)
    public void init(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        // Only the first init initialises the helper; later calls skip straight to registering the
        // new callback.
        if (this.mLightSensorUtils == null) {

            this.mLightSensorUtils = LightSensorUtils.getInstance();

            this.mLightSensorUtils.init(this.mUniSDKInstance.getContext()); // 初始化
        }

        this.mLightSensorUtils.registerCallback(uniJSCallback); // 注册光传感器回调方法
    }

    @UniJSMethod(uiThread = true)
    public void start(JSONObject jsonObject) {
        this.mLightSensorUtils.registerSensor();
    }

    @UniJSMethod(uiThread = true)
    public void stop(JSONObject jsonObject) {
        this.mLightSensorUtils.unRegisterSensor();
    }

    /**
     * A null callback is silently ignored. keepAlive true uses invokeAndKeepAlive so the JS side
     * can be called again, and a null keepAlive throws on unboxing.
     */
    private void callBack(UniJSCallback uniJSCallback, JSONObject jsonObject, Boolean keepAlive) {
        if (uniJSCallback != null) {
            if (keepAlive) {
                uniJSCallback.invokeAndKeepAlive(jsonObject);
            } else {
                uniJSCallback.invoke(jsonObject);
            }
        }
    }

    private void callBack(UniJSCallback uniJSCallback, String status, String message, Boolean keepAlive) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("message", message);
        callBack(uniJSCallback, jsonObject, keepAlive);
    }

    private void callSuccessBack(UniJSCallback uniJSCallback, Object data) {
        callSuccessBack(uniJSCallback, data, false);
    }

    private void callSuccessBack(UniJSCallback uniJSCallback, Object data, Boolean keepAlive) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "2000");
        jsonObject.put("data", data);
        jsonObject.put("message", "success");
        callBack(uniJSCallback, jsonObject, keepAlive);
    }
}
