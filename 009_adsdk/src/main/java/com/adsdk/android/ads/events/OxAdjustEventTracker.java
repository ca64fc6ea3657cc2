/*
 * Forwards tracked events, ad revenue and attribution lookups to the events adapter from
 * AdapterRegistry, through one lazily created shared instance. Every method logs a debug line and
 * then delegates inside a try block that catches any Throwable. Adapter failures are therefore
 * logged as errors and never reach the caller, and the attribution getters return null in that
 * case.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdapterRegistry;
import com.adsdk.core.AdLog;

public class OxAdjustEventTracker {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile OxAdjustEventTracker instance;

    public static OxAdjustEventTracker getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the class
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (OxAdjustEventTracker.class) {
                if (instance == null) {
                    instance = new OxAdjustEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle revenueProperties) {
        AdLog.debug("trackEvent eventName : " + eventName);
        try {
            AdapterRegistry.getEvents().trackEvent(eventName, revenueProperties);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    public void trackAdRevenue(@NonNull String eventName, @Nullable Bundle bundle) {
        AdLog.debug("trackAdRevenue");
        try {
            AdapterRegistry.getEvents().trackAdRevenue(eventName, bundle);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    public String getNetworkByAttribution() {
        AdLog.debug("getNetworkByAttribution");
        try {
            return AdapterRegistry.getEvents().getNetworkByAttribution();
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdjustPlugin：" + e);
            // Null signals a failed lookup. Callers cannot tell it apart from an adapter that
            // itself returns null.
            return null;
        }
    }

    public String getCampaignByAttribution() {
        AdLog.debug("getCampaignByAttribution");
        try {
            return AdapterRegistry.getEvents().getCampaignByAttribution();
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdjustPlugin：" + e);
            return null;
        }
    }

    public String getAdidByAttribution() {
        AdLog.debug("getAdidByAttribution");
        try {
            return AdapterRegistry.getEvents().getAdidByAttribution();
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdjustPlugin：" + e);
            return null;
        }
    }

}
