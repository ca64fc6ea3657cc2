/*
 * Lazily created singleton that gives other code the SDK's logging flags, taken from OxAdSdk's
 * static switches, and the context held in AdSdkConfig, so both reflect what those hold at call
 * time.
 */
package com.adsdk.android.ads;

import android.content.Context;

import com.adsdk.android.ads.config.AdSdkConfig;

public class OxAdSdkManager {
    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile OxAdSdkManager instance;
    private com.adsdk.android.ads.events.AdEventCallback mAdEventCallback;

    private OxAdSdkManager(){

    }

    public static OxAdSdkManager getInstance() {
        if (instance == null) {
            synchronized (OxAdSdkManager.class) {
                if (instance == null) {
                    instance = new OxAdSdkManager();
                }
            }
        }
        return instance;
    }

    public boolean isLogFirebaseAdImpressionEvent() {
        return OxAdSdk.isLogFirebaseAdImpressionEvent();
    }

    public boolean isLogTaEvent(){
        return OxAdSdk.isLogTaEvent();
    }

    public com.adsdk.android.ads.events.AdEventCallback getAdEventCallback(){
        // Created on first request and then reused; this events-package callback is separate from
        // the one passed to OxAdSdk.setAdEventCallback.
        if(mAdEventCallback == null){
            mAdEventCallback = new com.adsdk.android.ads.events.AdEventCallback();
        }
        return mAdEventCallback;
    }

    public Context getContext(){
        return AdSdkConfig.context;
    }
}
