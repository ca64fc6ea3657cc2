/*
 * Wraps one AppLovin MAX interstitial ad unit as an adapter for the surrounding waterfall. load()
 * optionally runs an APS bid first and may set a raised floor price, then starts the MAX load,
 * with a timeout racing the MAX callbacks to report back through the AdTaskCallback. handleEvent()
 * shows the loaded ad after a short delay, and the listener forwards display, click, hide and
 * failure events to analytics and to the AdCallbackBase. onAdClosed() destroys the MAX object so
 * the next load() builds a fresh one.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MaxInterstitialAdapter2 extends AdEventHandler {

  public final Activity activity;
  public final String slotId;
  public final HashMap extraParams;
  public final AdCallbackBase listener;
  public final boolean apsEnabled;
  public MaxInterstitialAd interstitialAd;
  public String placement;

  public long apsStartTime;
  public long loadStartTime;
  public long showStartTime;

  public AdTaskCallback loadCallback;

  /**
   * Floor in CPM units (price × (1 + weight) × 1000); 0 means no floor. It is reset on each load()
   * and read by the loaded, revenue and tracking paths.
   */
  public double floorPrice = 0.0;

  /**
   * Shared by the load timeout and its cancellation; removeCallbacksAndMessages(null) clears every
   * pending message on this handler, not only the timeout.
   */
  public final Handler handler = new Handler();

  public MaxInterstitialAdapter2(
          String adUnitId,
          Activity activity,
          String slotId,
          int layerIndex,
          HashMap extraParams,
          AdCallbackBase listener,
          boolean apsEnabled,
          long timeout,
          List<String> toInterceptId,
          float rate,
          double floorRevenue,
          String sourceTag
  ) {
    this.adUnitId = adUnitId;
    this.activity = activity;
    this.slotId = slotId;
    this.frequency = layerIndex;
    this.extraParams = extraParams;
    this.listener = listener;
    this.apsEnabled = apsEnabled;
    this.createdTime = timeout;
    this.adFormat = "interstitial";
    this.layers = toInterceptId;
    this.weight = rate;
    this.price = floorRevenue;
    this.sourceTag = sourceTag;
  }

  /**
   * A non-positive remote timeout disables the guard. Otherwise any earlier pending timeout is
   * cleared first, so only the newest load can fire it. With frequency 2 the task finishes with
   * reason "2_Floor_Timeout", unless onAdLoaded, onAdLoadFailed or onAdClosed cancels it first.
   */
  private void scheduleTimeout() {
    if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
      return;
    }
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(() -> {
      AdLog.logDebug("Request MaxInterstitialAd onAdLoadFailed Adapter request timeout");
      if (loadCallback != null) {
        loadCallback.onTaskFinished(this, frequency + "_Floor_Timeout");
      }
    }, OxRemoteConfigHelper.getTimeoutMill());
  }

  @Override
  public void load(AdTaskCallback callback) {
    this.loadCallback = callback;
    // The MAX object is created once and reused across loads until onAdClosed destroys it, so
    // listener, extra parameters and test settings are applied only on creation.
    if (interstitialAd == null) {
      interstitialAd = new MaxInterstitialAd(adUnitId);
      interstitialAd.setListener(maxAdListener);
      attachExtraParams(interstitialAd);
      PubMaticBridge.getInstance()
              .applyInterstitialTest(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());

      interstitialAd.setExtraParameter("disable_auto_retries", "true");
    }
    // Cleared before branching so a floor from an earlier load never leaks into this one; the APS
    // branch leaves it at 0.
    floorPrice = 0.0;
    if (OxApsAdManager.getInstance().shouldLoadApsInterstitial(this.activity) && apsEnabled) {
      AdLog.logDebug("Request MaxInterstitialAd Aps " + adUnitId + ", Layers" + frequency);
      apsStartTime = System.currentTimeMillis();

      AdEventUtil.trackApsLoadRequestEvent("interstitial", adUnitId, slotId, createdTime);
      OxApsAdManager.getInstance().loadApsInterstitialAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
    } else {
      AdLog.logDebug("Request MaxInterstitialAd " + adUnitId + ", Layers : " + frequency + ", FloorRevenue : " + price + ", JumpHeightPer : " + weight);
      // A floor is set only when weight is non-negative, this unit is listed in layers and price
      // is positive. Example: price 0.5, weight 0.2 gives 0.5 × 1.2 × 1000 = 600.0, sent as
      // "600.00".
      if (weight >= 0.0F && layers.contains(adUnitId) && price > 0.0) {
        MaxAdSdkManager.getInstance().disableAdCache(adUnitId);
        floorPrice = price * (1 + weight) * 1000;
        AdLog.logDebug("floorPrice : " + floorPrice);
        interstitialAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
      }
      load();
    }
  }

  /**
   * Common second stage for both branches of load(AdTaskCallback) and both APS callbacks. The
   * timeout is armed before loadAd() so a MAX callback cannot arrive ahead of it and then be
   * overtaken by a stale timer.
   */
  public final void load() {
    if (floorPrice == 0) {
      AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, slotId, frequency, createdTime);
    } else {
      AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, slotId, frequency, createdTime, formatPrice(floorPrice), weight);
    }

    loadStartTime = System.currentTimeMillis();
    scheduleTimeout();
    init(activity);
    interstitialAd.loadAd();
  }

  /**
   * Either APS outcome continues into the MAX load, passing the bid response or the error as a
   * local extra parameter. If onAdClosed has already nulled the ad, the load is skipped and
   * loadCallback is not called.
   */
  public final ApsAdCallback apsCallback = new ApsAdCallback() {
    @Override
    public void onSuccess(Object object) {
      AdLog.logDebug("Request MaxInterstitialAd Aps onSuccess");

      AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, slotId, null, elapsedSince(apsStartTime), "Success", createdTime);

      if (interstitialAd != null) {
        interstitialAd.setLocalExtraParameter("amazon_ad_response", object);
        load();
      }
    }

    @Override
    public void onFailure(Object object) {
      AdLog.logDebug("Request MaxInterstitialAd Aps onFailure" + object);
      AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, slotId, object != null ? object.toString() : "Aps Error Is Null", elapsedSince(apsStartTime), "Failed", createdTime);


      if (interstitialAd != null) {
        interstitialAd.setLocalExtraParameter("amazon_ad_error", object);
        load();
      }
    }
  };


  public final MaxAdListener maxAdListener = new MaxAdListener() {
    @Override
    public void onAdLoaded(MaxAd maxAd) {
      AdLog.logDebug("MaxInterstitialAd onAdLoaded, " + adUnitId);
      // Stored for the base class, whose getMaxAd() is read in handleEvent and whose maxAd field
      // onAdShown uses.
      MaxInterstitialAdapter2.this.maxAd = maxAd;
      creativeId = maxAd.getCreativeId();
      networkName = maxAd.getNetworkName();
      // With a floor, the reported revenue is at least the floor converted back per impression:
      // floor 600.0 and a MAX revenue of 0.45 give max(0.45, 0.6) = 0.6.
      revenue = floorPrice == 0 ? maxAd.getRevenue() : Math.max(maxAd.getRevenue(), floorPrice / 1000);
      handler.removeCallbacksAndMessages(null);
      AdLog.logDebug("Request MaxInterstitialAd onAdLoaded");

      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      AdLog.logDebug("Request MaxInterstitialAd onAdLoaded, waterfallName == " + waterfallName);
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
      // Analytics receives the raw MAX revenue, not the floored value above, plus the floor as
      // text ("0.00" when none).
      AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, slotId, elapsedSince(loadStartTime), null, networkName, waterfallName, waterfallSize, waterfallLatency, creativeId, maxAd.getRevenue(), createdTime, formatPrice(floorPrice));

      if (loadCallback != null) {
        loadCallback.onTaskSuccess(MaxInterstitialAdapter2.this);
      }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
      // Waterfall size and latency are -1 when MAX supplies no waterfall info; the same fallback
      // is used in every callback.
      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
      AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, slotId, null, maxAd.getNetworkName(), waterfallName, waterfallSize, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue(), createdTime, duration);
      if (listener != null) {
        listener.onAdDisplayed(adUnitId, placement, null, maxAd.getNetworkName(), waterfallName, waterfallSize, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue());
      }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
      trackCloseTest(maxAd, "Max", "");

      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
      // Close duration is measured from showStartTime, which handleEvent sets before its 100 ms
      // delay, so it includes that delay.
      AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, slotId, null, maxAd.getNetworkName(), waterfallName, waterfallSize, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime), createdTime, duration);
      if (listener != null) {
        listener.onAdHidden(adUnitId, placement, null, maxAd.getNetworkName(), waterfallName, waterfallSize, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime));
      }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, slotId, null, maxAd.getNetworkName(), waterfallName, waterfallSize, maxAd.getCreativeId(), maxAd.getRevenue(), createdTime, duration);
      if (listener != null) {
        listener.onAdClicked(adUnitId, placement, null, maxAd.getNetworkName(), waterfallName, waterfallSize, maxAd.getCreativeId(), maxAd.getRevenue());
      }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
      AdLog.logDebug("MaxInterstitialAd onAdLoadFailed " + maxError.getMessage() + adUnitId);
      AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, slotId, maxError.getMessage(), elapsedSince(loadStartTime), createdTime);

      handler.removeCallbacksAndMessages(null);
      if (loadCallback != null) {
        loadCallback.onTaskFinished(MaxInterstitialAdapter2.this, maxError.getMessage());
      }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
      AdLog.logDebug("onAdDisplayFailed error: " + maxError.getMessage());

      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      // Elapsed time here runs from loadStartTime, not from the show request.
      AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, slotId, null, maxAd.getNetworkName(), waterfallName, waterfallSize, maxAd.getCreativeId(), maxError.getMessage(), elapsedSince(loadStartTime), createdTime, duration);
      if (listener != null) {
        listener.onAdDisplayFailed(maxAd.getAdUnitId(), maxError.getMessage(), placement, null, maxAd.getNetworkName(), waterfallName, waterfallSize, maxAd.getCreativeId(), elapsedSince(loadStartTime));
      }
    }
  };

  /**
   * A null ad is still tracked, with empty network and unit id.
   */
  public final void trackCloseTest(MaxAd maxAd, String from, String msg) {
    if (null != maxAd) {
      AdEventUtil.trackAdCloseEventTest("interstitial", maxAd.getNetworkName(), from, maxAd.getAdUnitId(), msg);
    } else {
      AdEventUtil.trackAdCloseEventTest("interstitial", "", from, "", msg);
    }
  }

  /**
   * Locale.US forces a dot decimal separator whatever the device locale; 1234.567 becomes
   * "1234.57".
   */
  public final String formatPrice(double cpmPrice) {
    return String.format(Locale.US, "%.2f", cpmPrice);
  }

  @Override
  public void handleEvent(String placement2) {
    showStartTime = System.currentTimeMillis();

    // A separate local Handler is used, so the shared handler's removeCallbacksAndMessages calls
    // (including onAdClosed) do not cancel this pending show.
    Handler handler = new Handler();
    handler.postDelayed(() -> {
      this.placement = placement2;

      if (interstitialAd != null) {
        // The revenue listener is set right before each show so it reports the placement and floor
        // in effect for that show; no floor is passed as null.
        interstitialAd.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, this.placement, this.createdTime, this.duration, floorPrice == 0 ? null : formatPrice(floorPrice), this.weight));
        AdLog.logDebug("NetworkName: " + getMaxAd().getNetworkName() + ", adUnitId: " + adUnitId);
        interstitialAd.showAd(placement2, activity);
      }
    }, 100);
  }

  @Override
  public void onAdClosed() {
      if (interstitialAd != null) {
          interstitialAd.destroy();
          interstitialAd = null;
      }
      handler.removeCallbacksAndMessages(null);
      maxAd = null;
  }

  @Override
  public boolean isReady() {
    return interstitialAd != null && interstitialAd.isReady();
  }

  @Override
  public void onEvent(String key, String value) {
    if (interstitialAd != null) {
      interstitialAd.setExtraParameter(key, value);
    }
  }

  /**
   * Every key and value must be a String, or the casts throw ClassCastException.
   */
  public void attachExtraParams(MaxInterstitialAd maxInterstitialAd) {
    if (!extraParams.isEmpty()) {
      for (Object o : extraParams.entrySet()) {
        Map.Entry pair = (Map.Entry) o;
        maxInterstitialAd.setExtraParameter((String) pair.getKey(), (String) pair.getValue());
      }
    }
  }

  /**
   * Wall-clock difference in milliseconds from one of the stored start times.
   */
  public long elapsedSince(long timestamp) {
    return System.currentTimeMillis() - timestamp;
  }

  @Override
  public void onAdShown() {
    if (listener != null && maxAd != null) {
      MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
      String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
      int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
      long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

      listener.onAdImpression(adUnitId, slotId, elapsedSince(loadStartTime), null, maxAd.getNetworkName(), waterfallName, waterfallSize, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue());
    }
  }
}
