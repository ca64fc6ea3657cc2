package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.plugin.PluginRegistry;

/**
 * Thin wrapper over the Adjust service from PluginRegistry. Every call catches Throwable, so a
 * missing or failing plugin is only logged and never reaches the caller.
 */
public class OxAdjustEventTracker {

    /**
     * Volatile is needed for the double-checked locking in getInstance to publish a fully
     * constructed instance.
     */
    public static volatile OxAdjustEventTracker instance;

    /**
     * Gets or creates an instance of OxAdjustEventTracker.
     *
     * @return the OxAdjustEventTracker instance
     */
    public static OxAdjustEventTracker getInstance() {
        // The lock is taken only while the instance is still null; later calls read the volatile
        // field without locking.
        if (instance == null) {
            synchronized (OxAdjustEventTracker.class) {
                if (instance == null) {
                    instance = new OxAdjustEventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Track event to Adjust
     *
     * @param eventName event name
     * @param params    event parameters
     */
    public void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        Logger.debug("trackEvent eventName : " + eventName);
        try {
            PluginRegistry.getAdjustService().trackEvent(eventName, params);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    /**
     * Track ad revenue to Adjust
     *
     * @param eventName event name
     * @param params    event parameters
     */
    public void trackAdRevenue(@NonNull String eventName, @Nullable Bundle params) {
        Logger.debug("trackAdRevenue");
        try {
            PluginRegistry.getAdjustService().trackAdRevenue(eventName, params);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    /**
     * get AdjustAttribution to network.
     *
     * @return String
     */
    public String getNetworkByAttribution() {
        // Returns null when the plugin call throws.
        Logger.debug("getNetworkByAttribution");
        try {
            return PluginRegistry.getAdjustService().getNetworkByAttribution();
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }

    /**
     * get AdjustAttribution to campaign.
     *
     * @return String
     */
    public String getCampaignByAttribution() {
        // Returns null when the plugin call throws.
        Logger.debug("getCampaignByAttribution");
        try {
            return PluginRegistry.getAdjustService().getCampaignByAttribution();
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }

    /**
     * get AdjustAttribution to Adid.
     *
     * @return String
     */
    public String getAdidByAttribution() {
        // Returns null when the plugin call throws.
        Logger.debug("getAdidByAttribution");
        try {
            return PluginRegistry.getAdjustService().getAdidByAttribution();
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }
}
