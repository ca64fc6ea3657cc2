/*
 * Forwards named events to the ThinkingAnalytics service from PluginRegistry through one lazily
 * created shared instance, but only when the SDK manager allows TA event logging.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.plugin.PluginRegistry;

public class OxTAEventTracker {

    public static volatile OxTAEventTracker instance;

    public static OxTAEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxTAEventTracker.class) {
                if (instance == null) {
                    instance = new OxTAEventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Track event to ThinkingAnalytics
     * @param eventName event name
     * @param eventVal  event value
     */
    public void trackEvent(@NonNull String eventName, @Nullable Bundle eventVal) {
        try {
            // The flag is read on every call, so turning it off stops later events. A failure
            // while reading it is caught and logged in the same way as a tracking failure.
            if (!OxAdSdkManager.getInstance().isLogTaEvent()) return;
            PluginRegistry.getThinkingAnalyticsService().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, eventVal);
        } catch (Throwable e) {
            Logger.error("Internal error in OxTAPlugin:" + e);
        }
    }

}
