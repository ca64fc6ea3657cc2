/*
 * A lazily created singleton that forwards events, user properties, ad impressions and the
 * Firebase id lookup to OxFirebasePlugin, passing the AdSdkConfig context. trackEvent catches any
 * Throwable, but the other methods catch only Exception, so an Error from those calls still
 * propagates.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.prilaren.firebase.plugin.OxFirebasePlugin;

public class OxFirebaseEventTracker {
    public static volatile OxFirebaseEventTracker instance;

    public static OxFirebaseEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxFirebaseEventTracker.class) {
                if (instance == null) {
                    instance = new OxFirebaseEventTracker();
                }
            }
        }
        return instance;
    }

    public void trackEvent(String eventName, Bundle value) {
        try {
            OxFirebasePlugin.INSTANCE.trackEvent(AdSdkConfig.context, eventName, value);
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + throwable);
        }
    }

    /**
     * checkPropAdId runs first. If it throws an Exception, the event is not tracked and only the
     * error is logged. trackEvent handles its own failures.
     */
    public void logEventWithUserProperties(String eventName, Bundle value) {
        try {
            KeywordsAndUserPropertiesManager.getInstance().checkPropAdId();
            trackEvent(eventName, value);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void setUserProperty(String eventName, String value) {
        try {
            OxFirebasePlugin.INSTANCE.setUserProperty(AdSdkConfig.context, eventName, value);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    /**
     * Catches only Exception, unlike trackEvent, so an Error thrown by the plugin reaches the
     * caller.
     */
    public void logFirebaseAdImp(@Nullable Bundle param) {
        try {
            OxFirebasePlugin.INSTANCE.logFirebaseAdImp(AdSdkConfig.context, param);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    /**
     * Returns an empty string when the lookup throws, not null as the Adjust attribution getters
     * do.
     */
    public String getFirebaseId() {
        try {
            return OxFirebasePlugin.INSTANCE.getFirebaseId(AdSdkConfig.context);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
            return "";
        }
    }
}
