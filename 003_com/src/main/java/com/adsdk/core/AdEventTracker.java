package com.adsdk.core;

import android.os.Bundle;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

/**
 * @name AdEventTracker
 * @description Event tracking adapter with caller-specified event names.
 *              Centralizes tracking callback access and exception safety.
 */
public abstract class AdEventTracker {

    /** Days since install, or -1 when no callback is set */
    public static int getDaysSinceInstall() {
        AdEventCallback callback = getCallback();
        if (callback == null) {
            // -1 keeps a missing callback apart from day 0.
            return -1;
        }
        return callback.getDayCountSinceInstall();
    }

    /** Report event with caller-specified event name */
    public static void trackEvent(String key, Bundle bundle) {
        AdEventCallback callback = getCallback();
        if (callback == null) return;

        // Throwable is caught so a failing host callback never propagates into the SDK.
        // getDaysSinceInstall has no such guard.
        try {
            callback.onTrackEvent(key, bundle);
        } catch (Throwable e) {
            Logger.info("trackEvent error : " + e.getMessage());
        }
    }

    public static AdEventCallback getCallback() {
        OxAdSdkManager manager = OxAdSdkManager.getInstance();
        return manager.getAdEventCallback();
    }
}
