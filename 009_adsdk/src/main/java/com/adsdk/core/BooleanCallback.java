package com.adsdk.core;

/**
 * Callback that reports a single boolean outcome.
 */
public interface BooleanCallback {
    /**
     * 结果回调
     * @param result 结果
     */
    void onResult(boolean result);
}
