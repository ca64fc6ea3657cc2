/*
 * Forwards ad revenue data and named events to the discovery plugin and to EventSender through one
 * lazily created shared instance. Each call catches every Throwable, so a failure in those calls
 * is only logged and never reaches the caller.
 */
package com.adsdk.android.ads.events;

import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.cache.EventSender;
import com.adsdk.cache.Logger;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;

import org.jetbrains.annotations.Nullable;

public class OxDiscoveryEventTracker {

  /**
   * volatile so that the double-checked locking in getInstance publishes a fully built instance to
   * other threads.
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
   * Passes the SDK manager's context along with the bundle; getContext is called inside the try,
   * so errors there are logged too.
   */
  public void logMaxImpressionRevenue(@Nullable Bundle bundle) {
    try {
      OxDiscoveryPlugin.INSTANCE.logMaxImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
    } catch (Throwable throwable) {
      Logger.error("Internal error in OxDiscoveryPlugin：" + throwable);
    }
  }

  public void logAdmobImpressionRevenue(@Nullable Bundle bundle) {
    try {
      OxDiscoveryPlugin.INSTANCE.logAdmobImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
    } catch (Throwable throwable) {
      Logger.error("Internal error in OxDiscoveryPlugin：" + throwable);
    }
  }

  public void logImpressionRevenue(@Nullable Bundle bundle) {
    try {
      OxDiscoveryPlugin.INSTANCE.logImpressionRevenue(OxAdSdkManager.getInstance().getContext(), bundle);
    } catch (Throwable throwable) {
      Logger.error("Internal error in OxDiscoveryPlugin：" + throwable);
    }
  }

  /**
   * Logs the name before sending, so the name appears in the log even if sending fails.
   */
  public void handlerEventValue(String eventName, Bundle bundle) {
    try {
      Logger.info("onEventTracked eventName = " + eventName);
      EventSender.sendEvent(eventName, bundle);
    } catch (Throwable throwable) {
      Logger.error("Internal error in OxDiscoveryPlugin：" + throwable);
    }
  }
}
