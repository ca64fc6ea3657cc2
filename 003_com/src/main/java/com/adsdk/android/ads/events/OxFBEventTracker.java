/*
 * Sends named events with optional parameters to the Facebook event service from PluginRegistry,
 * using the SDK manager's context, through one lazily created shared instance.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.plugin.PluginRegistry;

/**
 * OxFB Event Tracker
 */
public class OxFBEventTracker {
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

    /**
     * Track event to Facebook Analytics
     *
     * @param eventName event name
     * @param params    event parameters
     */

    public void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        try {
            // Any Throwable raised while fetching the service, reading the context or tracking is
            // caught and logged, so failures never reach the caller.
            PluginRegistry.getFacebookEventService().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, params);
        } catch (Throwable e) {
            Logger.error("Internal error in OxFBPlugin, Error: " + e);
        }
    }
}
