/*
 * Lazily creates one shared tracker and forwards event, ad-revenue and attribution calls to
 * OxAdjustPlugin.INSTANCE. Every call is wrapped so that any Throwable from the plugin, including
 * errors raised because the plugin class is unavailable, is logged instead of propagating to the
 * caller. The attribution getters return null when the plugin throws.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.oxadjustplugin.OxAdjustPlugin;

public class OxAdjustEventTracker {

    public volatile static OxAdjustEventTracker instance;

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * other threads, and the second null check inside the lock stops two racing threads from each
     * creating one.
     */
    public static OxAdjustEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxAdjustEventTracker.class) {
                if (instance == null) {
                    instance = new OxAdjustEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle values) {
        AdLog.logDebug("trackEvent eventName : " + eventName);
        try {
            OxAdjustPlugin.INSTANCE.trackEvent(eventName, values);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdjustPlugin：" + e);
        }
    }

    public void trackAdRevenue(@NonNull String eventName, @Nullable Bundle values) {
        AdLog.logDebug("trackAdRevenue");
        try {
            OxAdjustPlugin.INSTANCE.trackAdRevenue(eventName, values);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdjustPlugin：" + e);
        }
    }

    /**
     * Callers must handle null here and in the two getters below, since a plugin failure returns
     * null rather than throwing.
     */
    public String getNetworkByAttribution() {
        AdLog.logDebug("getNetworkByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getNetworkByAttribution();
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdjustPlugin：" + e);
            return null;
        }
    }

    public String getCampaignByAttribution() {
        AdLog.logDebug("getCampaignByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getCampaignByAttribution();
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdjustPlugin：" + e);
            return null;
        }
    }

    public String getAdidByAttribution() {
        AdLog.logDebug("getAdidByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getAdidByAttribution();
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdjustPlugin：" + e);
            return null;
        }
    }


}
