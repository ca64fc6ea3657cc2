package com.adsdk.core;

import android.os.Bundle;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Static helper methods for SDK event analytics tracking.
 * Wraps AdEventCallback for convenience.
 */
public abstract class EventHelper {

    /**
     * Returns the day count since install, or -1 when no callback is set.
     */
    public static int getDaysSinceInstall() {
        // The -1 sentinel is only returned when no callback is registered; callers must treat it
        // as unknown, not as day zero.
        AdEventCallback callback = getEventCallback();
        return callback == null ? -1 : callback.getDayCountSinceInstall();
    }

    /**
     * Event tracking with an optional parameter Bundle.
     */
    public static void trackEvent(String eventName, Bundle params) {
        AdEventCallback callback = getEventCallback();
        // Without a registered callback the event is dropped; nothing here queues it for later
        // delivery.
        if (callback != null) {
            callback.onTrackEvent(eventName, params);
        }
    }

    /**
     * The callback is looked up on every call, so one set or replaced later takes effect at once.
     */
    public static AdEventCallback getEventCallback() {
        return OxAdSdkManager.getInstance().getAdEventCallback();
    }
}
