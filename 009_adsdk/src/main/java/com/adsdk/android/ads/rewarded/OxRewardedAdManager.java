/*
 * Keeps one rewarded ad manager per ad unit id, sharing instances through a static map. Its
 * AbstractRewardListener passes load, display, click and close events to the AdHelper handlers. It
 * reloads only after all sources fail, applying the floor-id rule in dynamic mode, and a close
 * starts no reload. The extra onReward callback logs the credit and hands the reward to the app
 * only when the set listener is a RewardedAdListener; otherwise it logs an interrupt. createOxAd
 * picks MaxRewardedAdController or RewardedAdAdapter, both wired to the same internal listener.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractRewardListener;
import com.adsdk.core.AdEventCallback2;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.IdConfig;
import com.adsdk.core.MaxRewardedAdController;
import com.adsdk.core.ReloadStrategy;
import com.adsdk.core.RewardedAdAdapter;

import java.util.HashMap;

public class OxRewardedAdManager extends AdHelper implements AdEventCallback2 {

    private static final String TAG = "OxRewardedAd";

    public OxRewardedAdManager(Activity activity, String adUnitId) {
        super(activity, adUnitId, "rewarded");
        initAdListener();
    }

    /**
     * The initial capacity is 1, but the map still grows as more ids are added.
     */
    private static final HashMap<String, OxRewardedAdManager> mAdHelpers = new HashMap<>(1);

    /**
     * Returns the stored manager after rebinding it to activity, or builds and stores a new one
     * for the id.
     */
    public static OxRewardedAdManager createAd(Activity activity, String adUnitId) {
        OxRewardedAdManager result = mAdHelpers.get(adUnitId);
        if (result != null) {
            result.updateActivity(activity);
            return result;
        } else {
            result = new OxRewardedAdManager(activity, adUnitId);
            mAdHelpers.put(adUnitId, result);
            return result;
        }
    }

    public void initAdListener() {
        mInternalAdListener = new AbstractRewardListener() {
            @Override
            public void onAdLoaded(AdInfo2 adInfo) {
                setRetryAttempt();
                handleAdLoaded(adInfo);
            }

            @Override
            public void onAdLoadFailed(AdInfo2 adInfo, int loadCode, String msg) {
                handleAdLoadFailed(adInfo, loadCode, msg);

                //全部失败后重新加载
                if (isAllFailed) {
                    // In dynamic mode only the floor unit id's failure reloads; a null adInfo
                    // there never does.
                    if (!isOpenDynamic() || (adInfo != null && adInfo.getUnitId().equals(getFloorID()))) {
                        reload(ReloadStrategy.ReloadType.FAIL_RELOAD);
                    }
                }
            }

            @Override
            public void onAdDisplayed(AdInfo2 adInfo) {
                // Set before the timer is cancelled and before the handler, so handleAdDisplayed
                // runs with it true.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();

                handleAdDisplayed(adInfo);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 adInfo, int code, String msg) {
                // A failed display leaves mDisplayCalled untouched.
                finishHelperActivityAndCancelTimer();
                handleAdDisplayFailed(adInfo, code, msg);
            }

            @Override
            public void onAdClicked(AdInfo2 adInfo) {
                handleAdClicked(adInfo);
            }

            @Override
            public void onAdClosed(AdInfo2 adInfo) {
                finishHelperActivityAndCancelTimer();

                handleAdClosed(adInfo);

                //点击关闭不进行刷新
            }

            @Override
            public void onReward(AdReward reward, AdInfo2 adInfo) {
                AdLog.debug(TAG, "onUserRewarded: " + adInfo.getUnitId());

                // Credit is logged only on the path that delivers the reward; otherwise the
                // interrupt is logged under the event name Ad_GottenCredit.
                if (mAdListener != null && mAdListener instanceof RewardedAdListener) {
                    AdEventLogger.logAdGottenCredit(getOxPlacementParams(), adInfo);
                    ((RewardedAdListener) mAdListener).onUserRewarded(reward);
                } else {
                    AdEventLogger.logListenerInterrupt(getOxPlacementParams(), "Ad_GottenCredit", "listener is null");
                }
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placeName) {
        super.loadAd(placeName);
    }

    @Override
    public void callOnAdDisplayFailedForCheck(String errorMessage) {
        // The failure goes straight to the app listener by unit name; with no listener set, it is
        // dropped.
        if (mAdListener != null){
            mAdListener.onAdDisplayFailed(getAdUnitName(), errorMessage);
        }
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placeName, boolean isClosedEvent) {
        super.loadAdInternal(placeName, isClosedEvent);
    }

    @Override
    public void callAdLoadSuccess() {
        super.callAdLoadSuccess();
    }

    public void showAd() {
        showAd(null);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
    }

    @Override
    public void removeFromAdHelpers(String placementId) {
        // Removes the id only when it maps to this manager; otherwise it removes the first map
        // entry whose value is this manager.
        if (placementId != null && this == mAdHelpers.get(placementId)) {
            mAdHelpers.remove(placementId);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    public void setAdListener(RewardedAdListener listener) {
        this.mAdListener = listener;
    }

    @Override
    public boolean isReady() {
        // Only cached tasks make this manager ready.
        boolean isCache = super.isReadyForCacheAd();
        return isCache;
    }

    @Override
    public AdTaskBase createOxAd(String placementId, IdConfig idConfig) {
        // isNotMaxAd false picks MaxRewardedAdController and true picks RewardedAdAdapter.
        if (!isNotMaxAd()) {
            return new MaxRewardedAdController(getOxPlacementParams(), idConfig, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        } else {
            return new RewardedAdAdapter(getOxPlacementParams(), idConfig, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        }
    }
}
