/*
 * Runs given runnables on the UI thread through AppLovin's utility.
 */
package com.adsdk.core;

import com.applovin.sdk.AppLovinSdkUtils;

public class UiThreadRunner {
    public void runOnUiThread(Runnable r) {
        AppLovinSdkUtils.runOnUiThread(r);
    }
}
