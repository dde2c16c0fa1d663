package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host SDK (not served): the base of a JS module; the host sets the
 * instance it runs in.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
