/*
 * Keeps one app-open full-screen ad manager per ad unit id, stored in a static map that createAd
 * fills and removeFromAdHelpers empties. Construction installs an internal callback that passes ad
 * events to the inherited handlers. After a load failure, that callback reloads only once every
 * source has failed. Close, show-failure and impression events each finish the helper activity and
 * cancel the timer before their handler runs. An impression does not trigger a reload here.
 * isReady depends only on the cached ads, and display-check failures are forwarded to the listener
 * set by setAdListener.
 */
package com.adsdk.android.ads.openads;

import android.content.Context;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractAdCallback;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdShowStrategy;
import com.adsdk.core.FullScreenAdType;
import com.adsdk.core.OxAdListener;

import java.util.HashMap;

public class OxOpenAdsManager extends AdHelper implements FullScreenAdType {

  private static final HashMap<String, OxOpenAdsManager> mAdHelpers = new HashMap<String, OxOpenAdsManager>(2);

  public OxOpenAdsManager(Context context, String adUnitId) {
    super(context, adUnitId, AdFormat.OPENADS.getPrilaRenCase());
    initAdListener();
  }


  /**
   * If the id is already registered, the stored manager is returned and the context passed now is
   * ignored.
   */
  public static OxOpenAdsManager createAd(Context context, String adUnitId) {
    OxOpenAdsManager oxOpenAdsManager = mAdHelpers.get(adUnitId);
    if (null != oxOpenAdsManager) {
      return oxOpenAdsManager;
    }
    oxOpenAdsManager = new OxOpenAdsManager(context, adUnitId);
    mAdHelpers.put(adUnitId, oxOpenAdsManager);
    return oxOpenAdsManager;
  }

  /**
   * Internal listener for ad lifecycle callbacks.
   */
  public void initAdListener() {
    mInternalAdListener = new AbstractAdCallback() {
      @Override
      public void onAdLoaded(AdEventParams params) {
        setRetryAttempt();
        handleAdLoaded(params);
      }

      @Override
      public void onAdLoadFailed(AdEventParams params, int errorCode,
                                 String errorMessage) {
        handleAdLoadFailed(params, errorCode, errorMessage);

        // With dynamic mode on, only a failure reported for the floor id triggers the failure
        // reload; null params never do.
        if (isAllFailed) {
          if (!isOpenDynamic() || (null != params
                  && params.getAdUnitId().equals(getFloorID()))) {
            reload(AdShowStrategy.ReloadType.FAIL_RELOAD);
          }
        }

      }

      @Override
      public void onAdImpression(AdEventParams adEventParams) {
        // Unlike the native manager, an impression here does not start a reload.
        // The display flag is set before the helper activity is finished and the timer cancelled,
        // then the display is handled.
        mDisplayCalled = true;
        finishHelperActivityAndCancelTimer();
        handleAdDisplayed(adEventParams);
      }

      @Override
      public void onAdShowFailed(AdEventParams adEventParams, int errorCode,
                                 String errorMessage) {
        // Cleanup runs first, so the helper activity and timer are gone before the failure is
        // handled.
        finishHelperActivityAndCancelTimer();
        handleAdDisplayFailed(adEventParams, errorCode, errorMessage);
      }

      @Override
      public void onAdClicked(AdEventParams adEventParams) {
        handleAdClicked(adEventParams);
      }

      @Override
      public void onAdClosed(AdEventParams adEventParams) {
        // The same cleanup runs on close, before handleAdClosed.
        finishHelperActivityAndCancelTimer();
        handleAdClosed(adEventParams);
      }

    };
  }

  public void loadAd() {
    loadAd(null);
  }

  @Override
  public void loadAd(String adLayerName) {
    super.loadAd(adLayerName);
  }

  @Override
  public void callOnAdDisplayFailedForCheck(String errorMessage) {
    // Copying the field to a local means the null check and the call use the same listener.
    OxAdListener oxAdListener = mAdListener;
    if (null != oxAdListener) {
      oxAdListener.onAdDisplayFailed(getAdUnitName(), errorMessage);
    }
  }

  /**
   * 加载广告
   */
  @Override
  @CallSuper
  public void loadAdInternal(String eventName, boolean isUserInForced) {
    super.loadAdInternal(eventName, isUserInForced);
  }

  @Override
  public void callAdLoadSuccess() {
    super.callAdLoadSuccess();
  }

  @Override
  @CallSuper
  public void destroyAd() {
    super.destroyAd();
  }

  @Override
  public void removeFromAdHelpers(String adLayerName) {
    // If the id maps to another manager, this one is instead removed from whatever key holds it.
    if (null != adLayerName && this == mAdHelpers.get(adLayerName)) {
      mAdHelpers.remove(adLayerName);
      return;
    }
    mAdHelpers.values().remove(this);

  }

  public void setAdListener(OpenAdsListener adListener) {
    mAdListener = adListener;
  }

  @Override
  public boolean isReady() {
    // Unlike a manager that can re-show a hidden ad, readiness here means only that a cached ad
    // exists.
    return super.isReadyForCacheAd();
  }
}
