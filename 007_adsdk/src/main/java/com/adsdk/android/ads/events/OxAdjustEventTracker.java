/*
 * A lazily created singleton that forwards event tracking, ad revenue tracking and attribution
 * lookups to OxAdjustPlugin. Each call catches any Throwable and logs it, so plugin failures never
 * reach callers. The attribution getters return null on failure, so callers must allow for null.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.oxadjustplugin.OxAdjustPlugin;

public class OxAdjustEventTracker {
    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance to other threads.
     */
    public static volatile OxAdjustEventTracker instance;

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from creating two instances.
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

    public void trackEvent(@NonNull String eventName, @Nullable Bundle param) {
        AdLog.debug("trackEvent eventName : " + eventName);
        try {
            OxAdjustPlugin.INSTANCE.trackEvent(eventName, param);
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxAdjustPlugin：" + throwable);
        }
    }

    public void trackAdRevenue(@NonNull String eventName, @Nullable Bundle param) {
        AdLog.debug("trackAdRevenue");
        try {
            OxAdjustPlugin.INSTANCE.trackAdRevenue(eventName, param);
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxAdjustPlugin：" + throwable);
        }
    }

    /**
     * Returns whatever the plugin reports, or null if the plugin throws. The campaign and adid
     * getters below follow the same pattern.
     */
    public String getNetworkByAttribution() {
        AdLog.debug("getNetworkByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getNetworkByAttribution();
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxAdjustPlugin：" + throwable);
            return null;
        }
    }

    public String getCampaignByAttribution() {
        AdLog.debug("getCampaignByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getCampaignByAttribution();
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxAdjustPlugin：" + throwable);
            return null;
        }
    }

    public String getAdidByAttribution() {
        AdLog.debug("getAdidByAttribution");
        try {
            return OxAdjustPlugin.INSTANCE.getAdidByAttribution();
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxAdjustPlugin：" + throwable);
            return null;
        }
    }

}
