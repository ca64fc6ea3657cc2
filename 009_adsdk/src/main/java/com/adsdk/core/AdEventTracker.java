package com.adsdk.core;

import android.os.Bundle;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Abstract base class for ad event tracking.
 * Provides static methods to send events to the registered callback.
 */
public abstract class AdEventTracker {
    /**
     * Returns the day count since install, or -1 when no callback is registered.
     */
    public static int getDaysSinceInstall() {
        AdEventCallback eventCallback = getEventCallback();
        // Returns -1 when no callback is registered, so callers must handle that value.
        if (eventCallback == null) {
            return -1;
        }
        return eventCallback.getDayCountSinceInstall();
    }

    /**
     * Track an event with optional bundle data.
     */
    public static void trackEvent(String eventName, Bundle bundle) {
        AdEventCallback eventCallback = getEventCallback();
        if (eventCallback != null) {
            // Exceptions from the host callback are caught and logged so tracking never propagates
            // a failure to the caller.
            try {
                eventCallback.onTrackEvent(eventName, bundle);
            } catch (Throwable th) {
                AdLog.debug("trackEvent error : " + th.getMessage());
            }
        }
    }

    /**
     * Resolved on each call, so a callback registered later takes effect. The result may be null.
     */
    public static AdEventCallback getEventCallback() {
        OxAdSdkManager manager = OxAdSdkManager.getInstance();
        return manager.getAdEventCallback();
    }
}
