/*
 * Sends events, user properties and ad impressions to the privacy adapter and reads back the
 * Firebase id, through one lazily created shared instance. Each call passes the context held by
 * OxAdSdkManager. logEventWithUserProperties runs a check on KeywordsAndUserPropertiesManager
 * before delegating to trackEvent. Failures are logged and swallowed. trackEvent catches any
 * Throwable, while the other methods catch only Exception.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.core.AdapterRegistry;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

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

    public void trackEvent(String eventName, Bundle params) {
        try {
            AdapterRegistry.getPrivacy().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, params);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void logEventWithUserProperties(String eventName, Bundle params) {
        try {
            // The check runs before the event is sent. If it throws, trackEvent is skipped and the
            // event is lost, with only an error log left behind.
            KeywordsAndUserPropertiesManager.getInstance().checkPropAdId();
            this.trackEvent(eventName, params);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void setUserProperty(String name, String value) {
        try {
            AdapterRegistry.getPrivacy().setUserProperty(OxAdSdkManager.getInstance().getContext(), name, value);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void logFirebaseAdImp(@Nullable Bundle adRevenue) {
        try {
            AdapterRegistry.getPrivacy().logAdImpression(OxAdSdkManager.getInstance().getContext(), adRevenue);
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public String getFirebaseId() {
        try {
            return AdapterRegistry.getPrivacy().getFirebaseId(OxAdSdkManager.getInstance().getContext());
        } catch (Exception e) {
            AdLog.error("Internal error in OxFirebaseEventTracker, error : " + e);
            // On failure the caller receives an empty string rather than null, so uses such as
            // string concatenation do not throw.
            return "";
        }
    }
}
