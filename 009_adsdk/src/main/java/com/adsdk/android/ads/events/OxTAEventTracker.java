/*
 * Forwards events to the reporter adapter, with the context from OxAdSdkManager, but only while
 * OxAdSdkManager reports TA logging as enabled. It works through one lazily created shared
 * instance, and errors are logged and swallowed.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdapterRegistry;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;

public class OxTAEventTracker {

    public static volatile OxTAEventTracker instance;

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

    public void trackEvent(@NonNull String eventName, @Nullable Bundle eventData) {
        try {
            // The flag is read on every call, so a change takes effect from the next event. While
            // it is off, events are dropped without any log line.
            if (!OxAdSdkManager.getInstance().isLogTaEvent()) {
                return;
            }
            AdapterRegistry.getReporter().trackEvent(OxAdSdkManager.getInstance().getContext(), eventName, eventData);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxTAPlugin:" + e);
        }
    }
}
