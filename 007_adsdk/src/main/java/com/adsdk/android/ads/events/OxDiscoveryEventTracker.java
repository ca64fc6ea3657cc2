/*
 * A lazily created singleton that sends impression-revenue bundles to OxDiscoveryPlugin, passing
 * the context stored in AdSdkConfig. It also routes named events to AdEventDispatcher. Every call
 * catches any Throwable and logs it, so failures never reach the caller.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.core.AdEventDispatcher;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;

public class OxDiscoveryEventTracker {
    /**
     * The field is volatile for the double-checked locking in getInstance.
     */
    public static volatile OxDiscoveryEventTracker instance;

    public static OxDiscoveryEventTracker getInstance() {
        if (instance == null) {
            synchronized (OxDiscoveryEventTracker.class) {
                if (instance == null) {
                    instance = new OxDiscoveryEventTracker();
                }
            }
        }
        return instance;
    }


    /**
     * The Max, Admob and NextGen methods differ only in which plugin method receives the shared
     * context and the bundle.
     */
    public void logMaxImpressionRevenue(@Nullable Bundle param) {
        try {
            OxDiscoveryPlugin.INSTANCE.logMaxImpressionRevenue(AdSdkConfig.context, param);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    public void logAdmobImpressionRevenue(@Nullable Bundle param) {
        try {
            OxDiscoveryPlugin.INSTANCE.logAdmobImpressionRevenue(AdSdkConfig.context, param);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    public void logNextGenImpressionRevenue(@Nullable Bundle param){
        try {
            OxDiscoveryPlugin.INSTANCE.logNextGenImpressionRevenue(AdSdkConfig.context, param);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * This method does not call OxDiscoveryPlugin. It hands the event to AdEventDispatcher,
     * although its error log still names the plugin.
     */
    public void handlerEventValue(String eventName, Bundle value) {
        try {
            AdLog.debug("onEventTracked eventName = " + eventName);
            AdEventDispatcher.INSTANCE.trackEvent(eventName, value);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

}
