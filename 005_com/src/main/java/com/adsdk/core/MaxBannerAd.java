/*
 * AppLovin MAX banner that builds a new MaxAdView on every loadAd, routes its callbacks into the
 * AdHelper event methods and gives it full width with MAX's adaptive height. The real load is
 * started by reload(), either at once or after an APS bid callback returns. adReady becomes true
 * on load and false on a new load or a failure, and isReady reports it. The autoRefresh flag,
 * switched by onAdReady and onAdDismissed, decides whether show and reload let refresh run. Extra
 * parameters are kept in a map so that each recreated view gets them again.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

// AppLovin MAX 배너 구현
public class MaxBannerAd extends AdHelper {

  /**
   * AppLovin 배너 광고 / AppLovin banner ad instance used by this adapter.
   */
  public MaxAdView adView;
  /**
   * Written in MAX callbacks and read through isReady; volatile makes the write visible across
   * threads.
   */
  public volatile boolean adReady;
  /**
   * True by default; onAdReady clears it and onAdDismissed sets it again. show and reload read it.
   */
  public boolean autoRefresh = true;

  public MaxBannerAd(Activity activity, String adUnitId, String placement) {
    super(activity, adUnitId, placement);
  }
  /**
   * AppLovin 광고 세팅, 로드 / Creates and loads the banner ad view.
   */
  @Override
  public void loadAd(String customData) {
    // The previous view is destroyed before it is replaced, so only one MaxAdView is ever held.
    super.requestLoad(customData);
    adReady = false;
    if (adView != null) adView.destroy();
    adView = new MaxAdView(adUnitId);
    // Parameters set on an earlier view would be lost with it, so the stored ones are reapplied to
    // the fresh view.
    applyExtraParameters(adView);
    adView.setListener(new MaxAdViewAdListener() {
      @Override
      public void onAdExpanded(MaxAd ad) {
        MaxBannerAd.super.onAdExpandedEvent();
      }

      @Override
      public void onAdCollapsed(MaxAd ad) {
        MaxBannerAd.super.onAdCollapsedEvent();
      }

      @Override
      public void onAdLoaded(MaxAd ad) {
        adReady = true;
        MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
        String adWaterfallName = (adWaterfallInfo != null) ? adWaterfallInfo.getName() : null;
        // adLoadIndex is the number of network responses in the waterfall, for example 3 when
        // three networks answered; it and latency fall back to -1 when MAX gives no waterfall
        // info.
        int adLoadIndex = (adWaterfallInfo != null) ? adWaterfallInfo.getNetworkResponses().size() : -1;
        long latency = (adWaterfallInfo != null) ? adWaterfallInfo.getLatencyMillis() : -1;

        // The load is tracked with adUnitId as ilrd and the ad size string as adFormat.
        MaxBannerAd.super.onAdLoadSuccess(adUnitId, customData, elapsedSince(loadStartTime), 
                        ad.getSize().toString(), ad.getNetworkName() ,adWaterfallName, adLoadIndex, latency
                        , ad.getCreativeId(),ad.getRevenue());
        
      }

      @Override
      public void onAdDisplayed(MaxAd ad) {
        MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
        String adWaterfallName = (adWaterfallInfo != null) ? adWaterfallInfo.getName() : null;
        int adLoadIndex = (adWaterfallInfo != null) ? adWaterfallInfo.getNetworkResponses().size() : -1;
        long latency = (adWaterfallInfo != null) ? adWaterfallInfo.getLatencyMillis() : -1;

        MaxBannerAd.super.onAdDisplayedEvent(adUnitId, adInfo
                , ad.getSize().toString(), ad.getNetworkName() ,adWaterfallName, adLoadIndex, latency
                , ad.getCreativeId(), ad.getRevenue());
      }

      @Override
      public void onAdHidden(MaxAd ad) {
        // 배너 광고가 숨겨질 때 - 별도 처리 없음
      }

      @Override
      public void onAdClicked(MaxAd ad) {
        MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
        String adWaterfallName = (adWaterfallInfo != null) ? adWaterfallInfo.getName() : null;
        int adLoadIndex = (adWaterfallInfo != null) ? adWaterfallInfo.getNetworkResponses().size() : -1;

        MaxBannerAd.super.onAdClickedEvent(adUnitId, adInfo
                , ad.getSize().toString(), ad.getNetworkName() ,adWaterfallName, adLoadIndex
                , ad.getCreativeId(), ad.getRevenue());
      }

      @Override
      public void onAdLoadFailed(String adUnitIdentifier, MaxError maxError) {

        Logger.logMaxLoadFailure(maxError);
        adReady = false;
        // Code and message are joined with no separator, for example 204 and "No fill" give "204No
        // fill".
        String errorInfo = maxError.getCode() + maxError.getMessage();
        MaxBannerAd.super.onAdLoadFailed2(adUnitIdentifier, errorInfo, customData, elapsedSince(loadStartTime));

      }
      @Override
      public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // 배너 광고 표시 실패 - 별도 처리 없음
      }
    });
    // adInfo is read when the revenue event fires, so revenue after a show carries the adInfo
    // passed to that show.
    adView.setRevenueListener(ad -> AdEventTracker.trackMaxAdRevenue(ad, adInfo));

    // Adaptive banner: full width, height taken from MAX's adaptive banner size.
    int adaptiveHeightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity)
        .getHeight();
    // The adaptive height in dp is converted to pixels, and the width fills the parent.
    int adaptiveHeightPx = AppLovinSdkUtils.dpToPx(AdSdkConfig.context, adaptiveHeightDp);
    ((View) adView).setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        adaptiveHeightPx));

    adView.setExtraParameter("adaptive_banner", "true");

    /**
     * AppLovin 배너 플레이스먼트 설정 / Set Applovin Max Banner placement.
     */
    if(!TextUtils.isEmpty(customData)) {
      adView.setPlacement(customData);
    }

    // Without APS support for MAX banners the load starts at once. Otherwise it waits, and both
    // success and failure call reload, so a load still follows unless the view was destroyed
    // meanwhile.
    if (!ApsAdManager.isFormatAvailable(Mediation.MAX, AdFormat.BANNER)) {
      reload();
      return;
    }

    ApsAdManager.loadBannerAd(Mediation.MAX, new ApsAdManager.AdLoadListener() {
      @Override
      public void onSuccess(Object apsResponse) {
        if (adView == null) return;
        adView.setLocalExtraParameter("amazon_ad_response", apsResponse);
        reload();
      }

      @Override
      public void onFailure(Object apsError) {
        if (adView == null) return;
        // An error object is attached only when one was given.
        if (apsError != null) {
          adView.setLocalExtraParameter("amazon_ad_error", apsError);
        }
        reload();
      }
    });
  }

  /**
   * 광고 리소스 해제 /  Destroys ad instance.
   */
  @Override
  public void destroy() {
    // Nulling the view makes hide, stopAutoRefresh and late APS callbacks skip it; super then
    // drops the listener.
    if (adView != null) adView.destroy();
    adView = null;
    super.destroy();
  }

  /**
   * 광고 준비 상태 / Checks if this adapter is capable of showing a successfully loaded ad.
   */
  @Override
  public boolean isReady() {
    return adReady;
  }

  /**
   * 배너 광고 표시 /  Shows a successfully loaded banner ad.
   */
  @Override
  public void show(ViewGroup adContainer, String adInfo) {
    // A missing view or container is tracked as a failed show and nothing is attached.
    if (adView == null || adContainer == null) {
      clearFailureTimer(adInfo, "AdView is null or AdContainer is null");
      return;
    }
    // The show is tracked with a null reason when the ad is ready, otherwise with "Ad Not Ready",
    // and the view is still attached in that case.
    clearFailureTimer(adInfo, isReady() ? null : "Ad Not Ready");
    AdFormat format = AdFormat.BANNER;
    // A reached memory limit stops the show after tracking, leaving the container untouched.
    if (OxRemoteConfigHelper.isMemoryLimitReached(format)) {
      AdEventTracker.trackMemoryLimited(format, adUnitId, adInfo );
      return;
    }
    if (autoRefresh) adView.startAutoRefresh();
    ((View) adView).setVisibility(View.VISIBLE);

    // An Android view can have only one parent, so it is detached from any earlier container
    // before being added; the target's other children are cleared too.
    Object parent = ((View) adView).getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(adView);
    adContainer.removeAllViews();
    adContainer.addView(adView);
    super.show(adContainer, adInfo);
  }

  /**
   * 배너 광고 숨기기 /  Hides banner ad.
   */
  @Override
  public void hide() {
    // The view stays loaded and attached, but it is gone from layout and refresh is stopped.
    if (adView == null) return;
    adView.setVisibility(View.GONE);
    stopAutoRefresh();
  }

  @Override
  public void onAdReady() {
    // Pauses refresh and keeps later shows and reloads from restarting it; onAdDismissed restores
    // the flag and restarts refresh at once.
    autoRefresh = false;
    stopAutoRefresh();
  }

  @Override
  public void onAdDismissed() {
    autoRefresh = true;
    if (adView != null) {
      adView.startAutoRefresh();
    }
  }

  @Override
  public void setExtraParameter(String key, String value) {
    if (adView != null) adView.setExtraParameter(key, value);
    // Stored even when no view exists yet, so that the next loadAd applies it.
    extraParameters.put(key, value);
  }

  public void applyExtraParameters(MaxAdView adView) {
    if (extraParameters.isEmpty()) return;
    for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
      adView.setExtraParameter(entry.getKey(), entry.getValue());
    }
  }

  public final void reload() {
    // While autoRefresh is false, each load also stops refresh, so a load requested during the
    // pause leaves it paused.
    if (!autoRefresh) {
      stopAutoRefresh();
    }
    adView.loadAd();
  }

  public final void stopAutoRefresh() {
    if (adView == null) return;
    // Asks MAX to pause refresh immediately instead of after the current refresh cycle.
    adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
    adView.stopAutoRefresh();
  }
}
