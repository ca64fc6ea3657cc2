/*
 * A lazily created singleton that forwards events with the AdSdkConfig context to OxFBPlugin. It
 * catches any Throwable and logs it, so callers never see a failure.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.oxfbplugin.OxFBPlugin;

public class OxFBEventTracker {
    /**
     * The field is volatile so that the double-checked locking in getInstance is safe across
     * threads.
     */
    public static volatile OxFBEventTracker instance;

    public static OxFBEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxFBEventTracker.class) {
                if (instance == null) {
                    instance = new OxFBEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle param) {
        try {
            OxFBPlugin.INSTANCE.trackEvent(AdSdkConfig.context, eventName, param);
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxFBPlugin, Error: " + throwable);
        }
    }
}
