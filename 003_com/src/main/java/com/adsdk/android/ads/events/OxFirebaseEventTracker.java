package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.plugin.PluginRegistry;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

/**
 * OxFirebase Event Tracker
 */
public class OxFirebaseEventTracker {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile OxFirebaseEventTracker instance;

    /**
     * Get or create a singleton instance of OxFirebaseEventTracker that provides centralized
     * event tracking for Firebase Analytics.
     *
     * <p>This method implements thread-safe singleton pattern with double-checked locking,
     * ensuring only one instance exists throughout the application lifecycle.
     * The instance is lazily initialized on first access.
     *
     * @return The singleton instance of OxFirebaseEventTracker
     */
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

    /**
     * track event to Firebase Analytics
     * @param eventName event key
     * @param params event params
     */
    public void trackEvent(String eventName, Bundle params) {
        // Catches Throwable, so plugin failures never reach the caller.
        try {
            PluginRegistry.getFirebaseAnalyticsService().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, params);
        } catch (Throwable throwable) {
            Logger.error("Internal error in OxFirebaseEventTracker, error : " + throwable);
        }
    }

    /**
     * log event with user property  to Firebase Analytics
     * @param eventName event key
     * @param params event params
     */
    public void logEventWithUserProperties(String eventName, Bundle params) {
        try {
            // An Exception from checkPropAdId skips the event entirely; failures inside trackEvent
            // are handled there.
            KeywordsAndUserPropertiesManager.getInstance().checkPropAdId();
            trackEvent(eventName, params);
        } catch (Exception error) {
            Logger.error("Internal error in OxFirebaseEventTracker, error : " + error);
        }
    }

    /**
     * Set a user property
     *
     * @param propKey property key
     * @param propVal property value
     */
    public void setUserProperty(String propKey, String propVal) {
        // Only Exception is caught here, unlike trackEvent, so an Error still reaches the caller.
        try {
            PluginRegistry.getFirebaseAnalyticsService().setUserProperty(OxAdSdkManager.getInstance().getContext(), propKey, propVal);
        } catch (Exception error) {
            Logger.error("Internal error in OxFirebaseEventTracker, error : " + error);
        }
    }

    /**
     * logFirebaseAdImp
     *
     * @param params params
     */
    public void logFirebaseAdImp(@Nullable Bundle params) {
        try {
            PluginRegistry.getFirebaseAnalyticsService().logFirebaseAdImp(OxAdSdkManager.getInstance().getContext(), params);
        }catch (Exception error){
            Logger.error("Internal error in OxFirebaseEventTracker, error : " + error);
        }
    }

    /**
     * 获取谷歌firebaseId
     * @return String
     */
    public String getFirebaseId() {
        // Returns "" when the service throws an Exception; setCustomKeys passes the result
        // straight to Crashlytics.
        try {
            return PluginRegistry.getFirebaseAnalyticsService().getFirebaseId(OxAdSdkManager.getInstance().getContext());
        } catch (Exception error){
            Logger.error("Internal error in OxFirebaseEventTracker, error : " + error);
            return "";
        }
    }
}
