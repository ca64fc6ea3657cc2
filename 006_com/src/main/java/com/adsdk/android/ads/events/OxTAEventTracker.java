/*
 * Lazily creates one shared tracker that forwards events, with the application context, to
 * OxTAPlugin.INSTANCE, but only while OxAdSdkManager reports TA event logging as enabled. Any
 * Throwable is logged rather than propagated.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.oxtaplugin.OxTAPlugin;

public class OxTAEventTracker {

    public volatile static OxTAEventTracker instance;

    public static OxTAEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxTAEventTracker.class) {
                if (instance == null) {
                    instance = new OxTAEventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * The isLogTaEvent flag is read on every call, so switching it takes effect immediately; when
     * it is off, the event is dropped without any log.
     */
    public void trackEvent(@NonNull String eventName, @Nullable Bundle values) {
        try {
            if (OxAdSdkManager.getInstance().isLogTaEvent()) {
                OxTAPlugin.INSTANCE.trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, values);
            }
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxTAPlugin:" + e);
        }
    }

}
