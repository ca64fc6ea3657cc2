/*
 * Gives instance-method access to the AppLovin SDK's shared instance and its version string.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinSdkProvider {
    public AppLovinSdk getSdk(Context context) {
        return AppLovinSdk.getInstance(context);
    }

    public String getVersion() {
        return AppLovinSdk.VERSION;
    }
}
