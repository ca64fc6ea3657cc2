/*
 * Static bridge to the host's AdEventCallback. The callback is fetched from OxAdSdkManager on
 * every call, so one registered later is still picked up.
 */
package com.adsdk.core;

import android.os.Bundle;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

public abstract class AdEventTracker {
    public static int getDayCountSinceInstall() {
        AdEventCallback callback = getAdEventCallback2();
        // -1 signals that no callback is registered, distinct from day 0.
        if (callback == null)
            return -1;
        return callback.getDayCountSinceInstall();
    }

    public static void trackEvent(String event, Bundle bundle) {
        AdEventCallback callback = getAdEventCallback2();
        // Without a callback the event is dropped, not queued.
        if (callback != null) {
            callback.onTrackEvent(event, bundle);
        }
    }

    public static AdEventCallback getAdEventCallback2() {
        return OxAdSdkManager.getInstance().getAdEventCallback();
    }

}
