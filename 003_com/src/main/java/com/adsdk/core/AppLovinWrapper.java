/*
 * Thin wrapper exposing the AppLovin SDK instance for a Context and the SDK's version constant.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinWrapper {
    public AppLovinSdk getSdk(Context context) {
        return AppLovinSdk.getInstance(context);
    }

    public String getVersion() {
        return AppLovinSdk.VERSION;
    }
}
