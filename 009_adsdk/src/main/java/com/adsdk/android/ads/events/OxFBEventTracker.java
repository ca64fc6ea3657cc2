/*
 * Forwards named events with an optional bundle to the initializer adapter, supplying the context
 * from OxAdSdkManager, through one lazily created shared instance. Any Throwable is logged and
 * swallowed.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdapterRegistry;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;

public class OxFBEventTracker {

    public static volatile OxFBEventTracker instance;

    /**
     * Double-checked locking on the volatile field creates at most one instance.
     */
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

    public void trackEvent(@NonNull String eventName, @Nullable Bundle bundle) {
        try {
            AdapterRegistry.getInitializer().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, bundle);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxFBPlugin, Error: " + e);
        }
    }
}
