/*
 * Lazily creates one shared tracker that wraps OxFirebasePlugin.INSTANCE, passing the application
 * context from OxAdSdkManager on each call. logEventWithUserProperties runs
 * KeywordsAndUserPropertiesManager.checkPropAdId before reusing trackEvent. trackEvent catches any
 * Throwable, but the other methods catch only Exception, so an Error from those plugin calls
 * propagates. getFirebaseId returns an empty string when the plugin throws an Exception.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.prilaren.firebase.plugin.OxFirebasePlugin;

public class OxFirebaseEventTracker {

    public volatile static OxFirebaseEventTracker instance;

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
            OxFirebasePlugin.INSTANCE.trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, params);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    /**
     * The ad-id property check runs first; if it throws, the exception is logged and the event is
     * not sent.
     */
    public void logEventWithUserProperties(String eventName, Bundle params) {
        try {
            KeywordsAndUserPropertiesManager.getInstance().checkPropAdId();
            trackEvent(eventName, params);
        } catch (Exception e) {
            AdLog.logError("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void setUserProperty(String eventName, String propValue) {
        try {
            OxFirebasePlugin.INSTANCE.setUserProperty(OxAdSdkManager.getInstance().getContext(), eventName, propValue);
        } catch (Exception e) {
            AdLog.logError("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    public void logFirebaseAdImp(@Nullable final Bundle data) {
        try {
            OxFirebasePlugin.INSTANCE.logFirebaseAdImp(OxAdSdkManager.getInstance().getContext(), data);
        } catch (Exception e) {
            AdLog.logError("Internal error in OxFirebaseEventTracker, error : " + e);
        }
    }

    /**
     * Returns an empty string when the plugin throws an Exception, so callers such as the
     * Crashlytics manager get a non-null value in that case.
     */
    public String getFirebaseId() {
        try {
            return OxFirebasePlugin.INSTANCE.getFirebaseId(OxAdSdkManager.getInstance().getContext());
        } catch (Exception e) {
            AdLog.logError("Internal error in OxFirebaseEventTracker, error : " + e);
        }
        return "";
    }

}
