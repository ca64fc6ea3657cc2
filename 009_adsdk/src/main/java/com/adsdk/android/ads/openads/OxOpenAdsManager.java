/*
 * Keeps one app-open ad manager per ad unit id through a static map, with an internal
 * BaseAdAdapter that passes load, display, click and close events to the inherited AdHelper
 * handlers. When all sources fail to load, it asks for a reload, applying the floor-id rule in
 * dynamic mode, but a close starts no reload. Display, display failure and close each call
 * finishHelperActivityAndCancelTimer before their handler runs. A successful display also sets
 * mDisplayCalled. createOxAd chooses the task class for each unit, and readiness comes only from
 * cached ads.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;

import androidx.annotation.CallSuper;

import com.adsdk.core.AdEventCallback2;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.BaseAdAdapter;
import com.adsdk.core.IdConfig;
import com.adsdk.core.MaxAppOpenAdWrapper;
import com.adsdk.core.OpenAdAdapter;
import com.adsdk.core.ReloadStrategy;

import java.util.HashMap;

public class OxOpenAdsManager extends AdHelper implements AdEventCallback2 {
    public OxOpenAdsManager(Activity activity, String adUnitId) {
        super(activity, adUnitId, "openAds");
        initAdListener();
    }

    /**
     * Keyed by ad unit id; the same id returns the same instance until removeFromAdHelpers drops
     * it.
     */
    private static final HashMap<String, OxOpenAdsManager> mAdHelpers = new HashMap<>(2);

    /**
     * There is no overload taking AdUnitBaseConfig here; an existing manager only has its activity
     * replaced.
     */
    public static OxOpenAdsManager createAd(Activity activity, String adUnitId) {
        OxOpenAdsManager result = mAdHelpers.get(adUnitId);
        if (result != null) {
            result.updateActivity(activity);
            return result;
        } else {
            result = new OxOpenAdsManager(activity, adUnitId);
            mAdHelpers.put(adUnitId, result);
            return result;
        }
    }

    public void initAdListener() {
        mInternalAdListener = new BaseAdAdapter() {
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
                    // In dynamic mode only a failure reported for the floor unit id reloads, and a
                    // null adInfo never does.
                    if (!isOpenDynamic() || (adInfo != null && adInfo.getUnitId().equals(getFloorID()))) {
                        reload(ReloadStrategy.ReloadType.FAIL_RELOAD);
                    }
                }
            }

            @Override
            public void onAdDisplayed(AdInfo2 adInfo) {
                // Set before the timer is cancelled and before the handler runs, so
                // handleAdDisplayed already runs with it true.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();

                handleAdDisplayed(adInfo);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 adInfo, int code, String msg) {
                // Unlike onAdDisplayed, this leaves mDisplayCalled as it was.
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
        // The failure goes straight to the app listener under the unit name; with no listener set,
        // the message is dropped.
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
        // Forwards to the inherited showAd with a null place name.
        showAd(null);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
    }

    @Override
    public void removeFromAdHelpers(String placementId) {
        // Removes the id only when it maps to this manager; otherwise it scans the values and
        // removes the first entry holding this manager.
        if (placementId != null && this == mAdHelpers.get(placementId)) {
            mAdHelpers.remove(placementId);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    public void setAdListener(OpenAdsListener listener) {
        this.mAdListener = listener;
    }

    @Override
    public boolean isReady() {
        // Only cached tasks count; there is no hidden-view state like the one in the native
        // manager.
        boolean isCache = super.isReadyForCacheAd();
        return isCache;
    }

    @Override
    public AdTaskBase createOxAd(String placementId, IdConfig idConfig) {
        // isNotMaxAd false picks MaxAppOpenAdWrapper and true picks OpenAdAdapter; both share the
        // listener built in initAdListener.
        if (!isNotMaxAd()) {
            return new MaxAppOpenAdWrapper(getOxPlacementParams(), idConfig, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        } else {
            return new OpenAdAdapter(getOxPlacementParams(), idConfig, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        }
    }

}
