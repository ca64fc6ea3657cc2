/*
 * Base class for banner ads: the static factory picks the implementation by mediation, and
 * subclasses call requestLoad and then forward each network callback into onAdLoadSuccess,
 * onAdLoadFailed2, onAdDisplayedEvent and the other event methods. Each of these updates
 * statusMessage, notifies the optional BannerAdListener and reports to AdEventTracker. The
 * networkName and creativeId saved on load are reused when show is tracked. Load state such as
 * customData and loadStartTime is held in inherited fields that subclasses read back in their
 * callbacks.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.android.ads.banner.BannerAdListener;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

/**
 * 배너 광고 생성과 이벤트 처리를 담당하는 기본 클래스
 */
public abstract class AdHelper extends AdController implements AutoRefreshable {
  public Activity activity;
  public BannerAdListener listener;

  /** 미디에이션에 맞는 배너 구현을 생성합니다. */
  public static AdHelper create(Activity activity, Mediation mediation, String adUnitId, String placement) {
    // Any mediation other than ADMOB, including null, gets the MAX implementation.
    if (mediation == Mediation.ADMOB) {
      return new BannerAd(activity, adUnitId, placement);
    } else {
      return new MaxBannerAd(activity, adUnitId, placement);
    }
  }

  public AdHelper(Activity activity, String adUnitId, String placement) {
    super(adUnitId, placement);
    this.activity = activity;
  }

  @Override
  public void clearFailureTimer(String customData, String failedReason) {
    // Only the exact reason "Ad Not Ready" is rewritten through describeFailure; other reasons,
    // including null, are tracked unchanged before the parent clears the timer.
    if ("Ad Not Ready".equals(failedReason)) failedReason = describeFailure(failedReason);
    AdEventTracker.trackAdShow(AdFormat.BANNER, adUnitId, customData, failedReason, placement);

    super.clearFailureTimer(customData, failedReason);
  }

  /**
   * Must run before the network load starts, because MaxBannerAd computes load time as
   * elapsedSince(loadStartTime) and reads customData back in its callbacks.
   */
  public void requestLoad(String customData) {
    Logger.logDebug("Loading ad for " + adUnitId);
    this.customData = customData;
    this.statusMessage = "Ad is loading";
    this.loadStartTime = System.currentTimeMillis();

    AdEventTracker.trackAdRequestDefault(AdFormat.BANNER, adUnitId, customData);
  }

  /**
   * Only records adInfo and tracks the showing event; subclasses attach the view first and call
   * this last. networkName and creativeId come from the most recent successful load.
   */
  public void show(ViewGroup adContainer, String adInfo) {
    Logger.logDebugTagged("OxBannerAd","show ad for " + adUnitId);
    this.adInfo = adInfo;

    AdEventTracker.trackAdShowing(AdFormat.BANNER, adUnitId, adInfo, networkName, creativeId);
  }

  public void setListener(BannerAdListener listener) {
    this.listener = listener;
  }

  /**
   * Dropping the listener means any later callbacks only reach tracking, not the app.
   */
  public void destroy() {
    Logger.logDebugTagged("OxBannerAd","destroy ad for " + adUnitId);
    this.listener = null;
    this.statusMessage = "Ad is idle";

  }

  /**
   * The listener is told before tracking runs. If the remote memory limit for banners is reached,
   * the freshly loaded ad is hidden at once through the subclass's hide and a memory-limited event
   * is tracked.
   */
  public void onAdLoadSuccess(String ilrd, String customData, long loadTime, String adFormat, String networkName, String adWaterfallName,
                       int loadAttempt, long latency, String creativeId, double revenue) {
    Logger.logDebugTagged("OxBannerAd","Ad loaded for " + ilrd);
    this.networkName = networkName;
    this.creativeId = creativeId;
    this.statusMessage = "Ad load success";

    if (listener != null) {
      listener.onAdLoaded();
    }

    AdFormat format = AdFormat.BANNER;
    // 일반 트래커 호출
    AdEventTracker.trackAdLoaded(format, ilrd, customData, loadTime, adFormat, networkName, adWaterfallName,
            loadAttempt, latency, creativeId, revenue);

    if (OxRemoteConfigHelper.isMemoryLimitReached(format)) {
      hide();
      AdEventTracker.trackMemoryLimited(format, ilrd, customData);
    }
  }

  /**
   * ilrd is only logged; the failure is tracked under this helper's own adUnitId.
   */
  public void onAdLoadFailed2(String ilrd, String adError, String customData, long loadTime) {
    Logger.logDebugTagged("OxBannerAd","Ad failed to load for " + ilrd + ", error info: " + adError);
    this.statusMessage = "Ad load failed";
    if (listener != null) {
      listener.onAdLoadFailed(adError);
    }

    // 일반 트래커 호출
    AdEventTracker.trackAdFailed(AdFormat.BANNER, adUnitId, customData, adError, loadTime);
  }

  public void onAdDisplayedEvent(String ilrd, String adInfo, String adFormat, String networkName, String adWaterfallName,
                                 int loadAttempt, long latency, String creativeId, double revenue) {
    Logger.logDebugTagged("OxBannerAd","Ad displayed for " + ilrd);
    this.statusMessage = "Ad has already shown";
    if (listener != null) {
      listener.onAdDisplayed();
    }

    AdEventTracker.trackAdImpression(AdFormat.BANNER, adUnitId, adInfo, adFormat, networkName, adWaterfallName,
            loadAttempt, latency, creativeId, revenue);
  }

  public void onAdClickedEvent(String ilrd, String adInfo, String adFormat, String networkName, String adWaterfallName,
                                int loadAttempt, String creativeId, double revenue) {
    Logger.logDebugTagged("OxBannerAd","Ad clicked for " + ilrd);
    if (listener != null) {
      listener.onAdClicked();
    }

    AdEventTracker.trackAdClick(AdFormat.BANNER, adUnitId, adInfo, adFormat, networkName, adWaterfallName,
            loadAttempt, creativeId, revenue);
  }

  /**
   * Opened, expanded and collapsed events only reach the listener and are not tracked.
   */
  public void onAdOpenedEvent() {
    if (listener != null) {
      listener.onAdOpened();
    }
  }

  public void onAdExpandedEvent() {
    if (listener != null) {
      listener.onAdExpanded();
    }
  }

  public void onAdCollapsedEvent() {
    if (listener != null) {
      listener.onAdCollapsed();
    }
  }
}
