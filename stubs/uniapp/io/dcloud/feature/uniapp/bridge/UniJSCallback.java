package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK (not served): a JS function handed to a module method.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
