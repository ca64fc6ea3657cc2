/*
 * Posts a Runnable to the UI thread through AppLovin's SDK utility.
 */
package com.adsdk.core;

import com.applovin.sdk.AppLovinSdkUtils;

public class UiThreadRunner {
    public void post(Runnable r) {
        AppLovinSdkUtils.runOnUiThread(r);
    }
}
