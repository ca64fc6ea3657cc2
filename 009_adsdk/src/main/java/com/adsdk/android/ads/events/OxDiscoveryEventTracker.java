/*
 * Routes impression revenue bundles to the lifecycle adapter and named events to the static
 * AdEventTracker, through one lazily created shared instance. The revenue methods pass the context
 * held by OxAdSdkManager along with the bundle. Every call is wrapped so that any Throwable is
 * logged rather than thrown.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.core.AdapterRegistry;
import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;

import org.jetbrains.annotations.Nullable;

public class OxDiscoveryEventTracker {

    public static volatile OxDiscoveryEventTracker instance;

    public static OxDiscoveryEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxDiscoveryEventTracker.class) {
                if (instance == null) {
                    instance = new OxDiscoveryEventTracker();
                }
            }
        }
        return instance;
    }

    public void logMaxImpressionRevenue(@Nullable Bundle adRevenue) {
        try {
            // The context lookup sits inside the try block, so a failure in OxAdSdkManager is also
            // caught and logged.
            AdapterRegistry.getLifecycle().logMaxImpressionRevenue(OxAdSdkManager.getInstance().getContext(), adRevenue);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    public void logAdmobImpressionRevenue(@Nullable Bundle adRevenue) {
        try {
            AdapterRegistry.getLifecycle().logAdmobImpressionRevenue(OxAdSdkManager.getInstance().getContext(), adRevenue);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    public void handlerEventValue(String eventName, Bundle bundle) {
        try {
            AdLog.debug("onEventTracked eventName = " + eventName);
            // Unlike the revenue methods, this call goes straight to AdEventTracker instead of
            // through AdapterRegistry.
            AdEventTracker.trackEvent(eventName, bundle);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }
}
