/*
 * Forwards ad impression revenue to the discovery service from PluginRegistry, passing the SDK
 * manager's context, and sends other named events to AdEventTracker. Each tracking method catches
 * any Throwable and logs it, so a tracking failure never reaches the caller. One lazily created
 * instance serves all callers.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.core.AdEventTracker;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.plugin.PluginRegistry;

import org.jetbrains.annotations.Nullable;

public class OxDiscoveryEventTracker {

    public static volatile OxDiscoveryEventTracker instance;

    /**
     * Gets or creates an instance of OxDiscoveryEventTracker.
     *
     * @return the OxDiscoveryEventTracker instance
     */
    public static OxDiscoveryEventTracker getInstance() {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the volatile field makes the finished instance visible to other threads. The second
        // check inside the lock stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (OxDiscoveryEventTracker.class) {
                if (instance == null) {
                    instance = new OxDiscoveryEventTracker();
                }
            }
        }
        return instance;
    }


    /**
     * Log MaxImpressionRevenue event.
     *
     * @param params Bundle
     */
    public void logMaxImpressionRevenue(@Nullable Bundle params) {
        try {
            PluginRegistry.getDiscoveryService().logMaxImpressionRevenue(OxAdSdkManager.getInstance().getContext(), params);
        } catch (Throwable e) {
            Logger.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * Log logAdmobImpressionRevenue event.
     *
     * @param params Bundle
     */
    public void logAdmobImpressionRevenue(@Nullable Bundle params) {
        try {
            PluginRegistry.getDiscoveryService().logAdmobImpressionRevenue(OxAdSdkManager.getInstance().getContext(), params);
        } catch (Throwable e) {
            Logger.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }


    /**
     * Handler event value.
     *
     * @param eventName the event
     * @param bundle    the event parameters
     */

    public void handlerEventValue(String eventName, Bundle bundle) {
        try {
            Logger.debug("onEventTracked eventName = " + eventName);
            // Unlike the revenue methods, this goes to AdEventTracker and not to a PluginRegistry
            // service.
            AdEventTracker.trackEvent(eventName, bundle);
        } catch (Throwable e) {
            Logger.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

}
