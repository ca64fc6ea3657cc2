/*
 * Lazily creates one shared tracker that passes impression-revenue bundles, together with the
 * application context from OxAdSdkManager, to OxDiscoveryPlugin.INSTANCE. Each method catches any
 * Throwable and logs it, so plugin failures never reach the caller. handlerEventValue does not
 * call the plugin at all and instead routes the event to AdEventTracker.trackEvent.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;

import org.jetbrains.annotations.Nullable;

public class OxDiscoveryEventTracker {

    public volatile static OxDiscoveryEventTracker instance;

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


    //APP内发生商业化行为时，将收入信息通过此API传给插件
    public void logMaxImpressionRevenue(@Nullable Bundle data) {
        try {
            OxDiscoveryPlugin.INSTANCE.logMaxImpressionRevenue(OxAdSdkManager.getInstance().getContext(), data);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * Same forwarding as the MAX variant above, but uses the plugin's AdMob revenue entry point.
     */
    public void logAdmobImpressionRevenue(@Nullable Bundle data) {
        try {
            OxDiscoveryPlugin.INSTANCE.logAdmobImpressionRevenue(OxAdSdkManager.getInstance().getContext(), data);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * 广告曝光事件
     */

    public void logImpressionRevenue(@Nullable Bundle ad) {
        try {
            OxDiscoveryPlugin.INSTANCE.logImpressionRevenue(OxAdSdkManager.getInstance().getContext(), ad);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * PrilaRen-Event
     */

    public void handlerEventValue(String event, Bundle values) {
        // Logs the event name and then hands the event to the core AdEventTracker; a Throwable
        // from that call is logged and swallowed.
        try {
            AdLog.logDebug("onEventTracked eventName = " + event);
            AdEventTracker.trackEvent(event, values);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

}
