/*
 * Keeps one native-ad manager per ad unit id and turns its cached ads into views inside a
 * caller-supplied container. createAd registers each new manager in a static map. Construction
 * installs an internal callback that passes load, show, click, close and impression events to the
 * inherited handlers. That callback reloads after every impression, and also after a load failure
 * once every source has failed. showAd re-shows a hidden ad, defers to the strategy's tryLoad, or
 * takes the best ready ad and renders it. hidAd, isReady and showAd share mIsHideAd and
 * mShowingAd, so a hidden ad counts as ready.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdShowStrategy;
import com.adsdk.core.AdUnitConfig;
import com.adsdk.core.BaseNativeAd;
import com.adsdk.core.BaseSegment;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.prilaren.ads.adapter.admob.nativeads.OxAdmobNativeAd;
import com.prilaren.ads.adapter.max.nativeads.OxMaxNativeAd;

import java.util.HashMap;

public class OxNativeAdManager extends AdHelper {

  private static final String TAG = "OxNativeAd";
  /**
   * Registry shared by every instance: createAd fills it and removeFromAdHelpers drops entries
   * from it.
   */
  private static final HashMap<String, OxNativeAdManager> mAdHelpers = new HashMap<String, OxNativeAdManager>(2);
  protected ViewBinder mViewBinder;
  /**
   * Set by hidAd only while an ad is showing, and cleared when showAd re-displays that ad.
   */
  private boolean mIsHideAd = false;
  /**
   * Ad taken out of the ready cache by the latest show; this manager destroys it in destroyAd.
   */
  protected BaseNativeAd mShowingAd;

  public OxNativeAdManager(Context context, String adUnitId) {
    super(context, adUnitId, AdFormat.NATIVE.getPrilaRenCase());
    initAdListener();
  }

  public OxNativeAdManager(Context context, AdUnitConfig adUnitConfig, String adUnitId) {
    super(context, adUnitConfig, adUnitId, AdFormat.NATIVE.getPrilaRenCase());
    initAdListener();
  }


  /**
   * When the id is already registered, the stored manager is returned and the given context is
   * ignored.
   */
  public static OxNativeAdManager createAd(Context context, String adUnitId) {
    OxNativeAdManager oxNativeAdManager = mAdHelpers.get(adUnitId);
    if (null != oxNativeAdManager) {
      return oxNativeAdManager;
    }
    oxNativeAdManager = new OxNativeAdManager(context, adUnitId);
    mAdHelpers.put(adUnitId, oxNativeAdManager);
    return oxNativeAdManager;
  }

  /**
   * A registered id also wins here, so adUnitConfig only takes effect for the first manager made
   * for that id.
   */
  public static OxNativeAdManager createAd(Context context, AdUnitConfig adUnitConfig, String adUnitId) {

    OxNativeAdManager oxNativeAdManager = mAdHelpers.get(adUnitId);
    if (null != oxNativeAdManager) {
      return oxNativeAdManager;
    }
    oxNativeAdManager = new OxNativeAdManager(context, adUnitConfig, adUnitId);
    mAdHelpers.put(adUnitId, oxNativeAdManager);
    return oxNativeAdManager;
  }

  /**
   * Internal listener for ad lifecycle callbacks.
   */
  public void initAdListener() {
    mInternalAdListener = new BaseSegment() {
      @Override
      public void onAdLoaded(AdEventParams params) {
        setRetryAttempt();
        handleAdLoaded(params);
      }

      @Override
      public void onAdLoadFailed(AdEventParams params, int errorCode,
                                 String errorMessage) {
        handleAdLoadFailed(params, errorCode, errorMessage);

        // With dynamic mode off, any all-failed state reloads. With it on, only a failure reported
        // for the floor id reloads; a failure for any other id, or null params, does not.
        if (isAllFailed) {
          if (!isOpenDynamic() || (null != params
              && params.getAdUnitId().equals(getFloorID()))) {
            reload(AdShowStrategy.ReloadType.FAIL_RELOAD);
          }
        }

      }

      @Override
      public void onAdClosed(AdEventParams adEventParams) {
        handleAdClosed(adEventParams);
      }

      @Override
      public void onAdShowFailed(AdEventParams adEventParams, int errorCode,
                                 String errorMessage) {
        handleAdDisplayFailed(adEventParams, errorCode, errorMessage);
      }

      @Override
      public void onAdClicked(AdEventParams adEventParams) {
        handleAdClicked(adEventParams);
      }

      @Override
      public void onAdImpression(AdEventParams adEventParams) {
        handleAdDisplayed(adEventParams);
        // Each impression consumes a cached ad, so a reload starts at once to refill the cache.
        reload(AdShowStrategy.ReloadType.CLOSE_RELOAD);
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

  /**
   * 加载广告
   */
  @Override
  @CallSuper
  public void loadAdInternal(String eventName, boolean isUserInForced) {
    super.loadAdInternal(eventName, isUserInForced);
  }

  public void showAd(ViewGroup nativeAdView) {
    showAd(nativeAdView, null);

  }

  public void showAd(ViewGroup nativeAdView, String ab_tag) {

    Logger.log(TAG, "show ad for " + getAdUnitName());

    // A hidden ad is re-shown directly, without calling tryLoad, taking another cached ad or
    // logging a new show event.
    if (mIsHideAd && null != mShowingAd) {
      mIsHideAd = false;
      mShowingAd.showAd(nativeAdView, ab_tag);
      return;
    }

    // When tryLoad returns true, this call shows nothing.
    if (mOxStrategy
            .tryLoad(getOxPlacementParams(), null, isReady(), mAdListener, mInternalAdListener)) {
      return;
    }

    if (null == nativeAdView) {
      mOxStrategy.handleShowResult("Ad Container Not Found", getOxPlacementParams(), isReady());
      return;
    }

    if (null == mAdLoadManager || mAdLoadManager.getReadyAdsSorted().isEmpty()) {
      mOxStrategy.handleShowResult("ad is null", getOxPlacementParams(), isReady());
      return;
    }

    Logger.log(TAG, "show start,cacheAds size is " + mAdLoadManager.getReadyAdsSorted().size());
    // A null reason reports the show as going ahead, before the ad is taken from the cache.
    mOxStrategy.handleShowResult(null, getOxPlacementParams(), isReady());
    // Removes the first ready ad, shrinking the cache by one; the cast expects every ready ad here
    // to be a BaseNativeAd.
    mShowingAd = (BaseNativeAd) mAdLoadManager.getReadyAdsSorted().remove(0);
    mShowingAd.setAdTag(getOxPlacementParams().getLastLoadTime());
    onAdShow(ab_tag, mShowingAd.getAdEventParams());
    Logger.log(TAG,
            "show end,cacheAds size is " + mAdLoadManager.getReadyAdsSorted().size() +
                    ", Revenue ==" + mShowingAd.getRevenue()  + ", AdUnitId " + mShowingAd.getAdUnitId());
    mShowingAd.showAd(nativeAdView, ab_tag);
  }

  public void onAdShow(String ab_tag, AdEventParams adEventParams) {
    // The tag is stored on the placement params before logging, so the show event carries it.
    getOxPlacementParams().setExtraInfo(ab_tag);
    AdEvents.logAdShowing(getOxPlacementParams(), adEventParams);
  }

  @Override
  @CallSuper
  public void destroyAd() {
    super.destroyAd();

    // Clearing the reference afterwards stops hidAd and isReady from seeing a destroyed ad.
    if (null != mShowingAd) {
      mShowingAd.destroyAd();
      mShowingAd = null;
    }
  }

  @Override
  public void removeFromAdHelpers(String adLayerName) {
    // The id is removed only if it maps to this manager; otherwise one entry whose value is this
    // manager is removed, wherever it is keyed.
    if (null != adLayerName && this == mAdHelpers.get(adLayerName)) {
      mAdHelpers.remove(adLayerName);
      return;
    }
    mAdHelpers.values().remove(this);

  }

  public void setViewBinder(ViewBinder viewBinder) {
    mViewBinder = viewBinder;
  }

  public void setAdListener(NativeAdListener adListener) {
    mAdListener = adListener;
  }

  /**
   * Does nothing when no ad is showing, so isReady cannot report a hidden ad that does not exist.
   */
  public void hidAd() {
    if (null != mShowingAd) {
      mIsHideAd = true;
      mShowingAd.hidAd();
    }
  }

  @Override
  public void callAdLoadSuccess() {
    super.callAdLoadSuccess();
  }


  @Override
  public boolean isReady() {
    // Ready when the cache holds an ad, or when a hidden ad is waiting in mShowingAd to be
    // re-shown.
    return isReadyForCacheAd() || (mIsHideAd && null != mShowingAd);
  }

  @Override
  public AbstractAd createOxAd(String adUnitId, IdConfig idConfig) {
    AbstractAd oxAd = super.createOxAd(adUnitId, idConfig);
    // Only Max and AdMob native ads get the binder, read at creation time. Ads made before
    // setViewBinder keep the earlier value, and other ad types are returned unchanged.
    if (oxAd instanceof OxMaxNativeAd) {
      OxMaxNativeAd oxMaxNativeAd = (OxMaxNativeAd) oxAd;
      oxMaxNativeAd.setViewBinder(mViewBinder);
    } else if (oxAd instanceof OxAdmobNativeAd) {
      OxAdmobNativeAd oxAdmobNativeAd = (OxAdmobNativeAd) oxAd;
      oxAdmobNativeAd.setViewBinder(mViewBinder);
    }
    return oxAd;
  }

}
