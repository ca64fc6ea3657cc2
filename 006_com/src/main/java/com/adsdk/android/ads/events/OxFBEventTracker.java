/*
 * Lazily creates one shared tracker that forwards events, with the application context from
 * OxAdSdkManager, to OxFBPlugin.INSTANCE, logging any Throwable instead of letting it propagate.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.oxfbplugin.OxFBPlugin;

public class OxFBEventTracker {

    public volatile static OxFBEventTracker instance;

    public static OxFBEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxFBEventTracker.class) {
                if (instance == null) {
                    instance = new OxFBEventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * A null values bundle is passed through to the plugin unchanged.
     */
    public void trackEvent(@NonNull String eventName, @Nullable Bundle values) {
        try {
            OxFBPlugin.INSTANCE.trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, values);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxFBPlugin, Error: " + e);
        }
    }


}
