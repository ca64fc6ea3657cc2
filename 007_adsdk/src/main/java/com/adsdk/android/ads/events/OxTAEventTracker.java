/*
 * A lazily created singleton that forwards events to OxTAPlugin with the AdSdkConfig context, but
 * only when OxAdSdkManager reports that TA event logging is on. Any Throwable, including one
 * raised by that check, is caught and logged.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.oxtaplugin.OxTAPlugin;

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

    public void trackEvent(@NonNull String eventName, @Nullable Bundle param) {
        try {
            // The check sits inside the try block, so an exception while reading the flag is also
            // only logged. When the flag is off, the event is dropped without any log entry.
            if (!OxAdSdkManager.getInstance().isLogTaEvent()) {
                return;
            }
            OxTAPlugin.INSTANCE.trackEvent(AdSdkConfig.context, eventName, param);
        } catch (Throwable throwable) {
            AdLog.error("Internal error in OxTAPlugin:" + throwable);
        }
    }
}
