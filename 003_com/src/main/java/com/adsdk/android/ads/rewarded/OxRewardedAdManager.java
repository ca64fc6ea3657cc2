/*
 * Keeps one rewarded full-screen ad manager per ad unit id, stored in a static map that createAd
 * fills and removeFromAdHelpers empties. Construction installs a RewardedAdHandler that passes
 * load, show, click, close and impression events to the inherited handlers. After a load failure,
 * it reloads only once every source has failed. Close, show-failure and impression events each
 * finish the helper activity and cancel the timer before their handler runs. On a reward, it logs
 * credit and notifies the listener only when that listener is a RewardedAdListener. isReady
 * depends only on the cached ads.
 */
package com.adsdk.android.ads.rewarded;

import android.content.Context;

import androidx.annotation.CallSuper;

import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdShowStrategy;
import com.adsdk.core.FullScreenAdType;
import com.adsdk.core.Logger;
import com.adsdk.core.OxAdListener;
import com.adsdk.core.RewardedAdHandler;

import java.util.HashMap;

public class OxRewardedAdManager extends AdHelper implements FullScreenAdType {

  private final static String TAG = "OxRewardedAd";
  private static final HashMap<String, OxRewardedAdManager> mAdHelpers = new HashMap<String, OxRewardedAdManager>(1);

  public OxRewardedAdManager(Context context, String adUnitId) {
    super(context, adUnitId, AdFormat.REWARDED.getPrilaRenCase());
    initAdListener();
  }


  /**
   * A manager already registered for the id is returned as is, and the context given now is
   * ignored.
   */
  public static OxRewardedAdManager createAd(Context context, String adUnitId) {
    OxRewardedAdManager oxRewardedAdManager = mAdHelpers.get(adUnitId);
    if (null != oxRewardedAdManager) {
      return oxRewardedAdManager;
    }
    oxRewardedAdManager = new OxRewardedAdManager(context, adUnitId);
    mAdHelpers.put(adUnitId, oxRewardedAdManager);
    return oxRewardedAdManager;
  }

  /**
   * Internal listener for ad lifecycle callbacks.
   */
  public void initAdListener() {
    mInternalAdListener = new RewardedAdHandler() {
      @Override
      public void onAdLoaded(AdEventParams params) {
        setRetryAttempt();
        handleAdLoaded(params);
      }

      @Override
      public void onAdLoadFailed(AdEventParams params, int errorCode,
                                 String errorMessage) {
        handleAdLoadFailed(params, errorCode, errorMessage);

        // If dynamic mode is on, the reload needs the failed id to equal the floor id. For
        // example, a failure for a non-floor id leaves the manager waiting.
        if (isAllFailed) {
          if (!isOpenDynamic() || (null != params
                  && params.getAdUnitId().equals(getFloorID()))) {
            reload(AdShowStrategy.ReloadType.FAIL_RELOAD);
          }
        }

      }

      @Override
      public void onAdClosed(AdEventParams adEventParams) {
        // The helper activity is finished and the timer cancelled before the close is handled.
        finishHelperActivityAndCancelTimer();
        handleAdClosed(adEventParams);
      }

      @Override
      public void onAdShowFailed(AdEventParams adEventParams, int errorCode,
                                 String errorMessage) {
        finishHelperActivityAndCancelTimer();
        handleAdDisplayFailed(adEventParams, errorCode, errorMessage);
      }

      @Override
      public void onAdClicked(AdEventParams adEventParams) {
        handleAdClicked(adEventParams);
      }

      @Override
      public void onAdImpression(AdEventParams adEventParams) {
        // An impression does not start a reload here.
        // The display flag is set before cleanup, then the display is handled.
        mDisplayCalled = true;
        finishHelperActivityAndCancelTimer();
        handleAdDisplayed(adEventParams);
      }

      @Override
      public void onRewarded(AdReward reward, AdEventParams adEventParams) {
        // The event params are read before any check, so this callback expects them to be
        // non-null.
        Logger.log(TAG, "onUserRewarded: " + adEventParams.getAdUnitId());
        // The instanceof test also fails for null. A listener set through another path, or no
        // listener at all, gets no reward and produces an interrupt event instead of a credit
        // event.
        if (null != mAdListener && mAdListener instanceof RewardedAdListener) {
          //埋点广告是否已发放奖励
          AdEvents.logAdGottenCredit(getOxPlacementParams(), adEventParams);
          ((RewardedAdListener) mAdListener).onUserRewarded(reward);
        } else {
          //埋点发送奖励失败
          AdEvents.logListenerInterrupt(getOxPlacementParams(), "Ad_GottenCredit", "listener is null");
        }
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
    // Read once into a local so the checked reference is the one called.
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
    // If the id maps elsewhere or is null, the entry holding this manager is removed instead,
    // whatever its key.
    if (null != adLayerName && this == mAdHelpers.get(adLayerName)) {
      mAdHelpers.remove(adLayerName);
      return;
    }
    mAdHelpers.values().remove(this);

  }

  public void setAdListener(RewardedAdListener adListener) {
    mAdListener = adListener;
  }

  @Override
  public boolean isReady() {
    // Readiness reflects only cached ads; this manager has no hidden-ad state to re-show.
    return super.isReadyForCacheAd();
  }
}
