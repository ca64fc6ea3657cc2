/*
 * Manages interstitial ads per ad unit, with createAd sharing one manager per unit ID. Each
 * manager builds an internal listener that turns network callbacks into the base helper's handle*
 * calls. The base helper loads and shows ads through createOxAd, which wires every new ad task to
 * that listener. Once every source has failed, the listener reloads with the failure reload type.
 * Display, display-failure and hide callbacks first finish the helper activity and cancel its
 * timer, then report to the listener set with setAdListener.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractConfigListener;
import com.adsdk.core.AdEventCallback2;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.AdmobInterstitialAd2;
import com.adsdk.core.IdConfig;
import com.adsdk.core.MaxInterstitialWrapper;
import com.adsdk.core.MaxNativeInterstitialAd;
import com.adsdk.core.ReloadStrategy;

import java.util.HashMap;

public class OxInterstitialAdManager extends AdHelper implements AdEventCallback2 {

    private static final String TAG = "OxInterstitialAdHelper";



    /**
     * Registry keyed by ad unit ID. createAd fills it and removeFromAdHelpers empties it, so one
     * ID maps to at most one manager.
     */
    private static final HashMap<String, OxInterstitialAdManager> mAdHelpers = new HashMap<>(1);

    public OxInterstitialAdManager(Activity activity, String adUnitId) {
        super(activity, adUnitId, "interstitial");
        initAdListener();
    }

    /**
     * Returns the registered manager for the unit and points it at the new activity, so repeated
     * calls with the same ID share one listener and cache. A new manager is registered only on the
     * first call.
     */
    public static OxInterstitialAdManager createAd(Activity activity, String adUnitId) {
        OxInterstitialAdManager helper = mAdHelpers.get(adUnitId);
        if (helper != null) {
            helper.updateActivity(activity);
            return helper;
        }
        helper  = new OxInterstitialAdManager(activity, adUnitId);
        mAdHelpers.put(adUnitId, helper);
        return helper;
    }

    public void initAdListener() {
        mInternalAdListener = new AbstractConfigListener() {

            @Override
            public void onAdLoaded(AdInfo2 adUnit) {
                setRetryAttempt();
                handleAdLoaded(adUnit);
            }

            @Override
            public void onAdLoadFailed(AdInfo2 adInfo, int errorCode, String errorMsg) {
                handleAdLoadFailed(adInfo,errorCode, errorMsg);
                // Reloads only after all sources failed. When dynamic mode is on, it also needs
                // the failure to come from the floor unit. For example, with dynamic mode on, a
                // failure from a non-floor unit or with a null adInfo does not reload.
                if (isAllFailed && (!isOpenDynamic() || (adInfo != null && adInfo.getUnitId().equals(getFloorID())))) {
                    // 全部加载失败时重新加载
                    reload(ReloadStrategy.ReloadType.FAIL_RELOAD);
                }
            }

            @Override
            public void onAdDisplayed(AdInfo2 info) {
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                handleAdDisplayed(info);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 info, int errorCode, String errorMsg) {
                finishHelperActivityAndCancelTimer();
                handleAdDisplayFailed(info, errorCode, errorMsg);
            }

            @Override
            public void onAdClicked(AdInfo2 info) {
                handleAdClicked(info);
            }

            @Override
            public void onAdHidden(AdInfo2 info) {
                finishHelperActivityAndCancelTimer();
                handleAdClosed(info);
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        super.loadAd(placement);
    }

    @Override
    public void callOnAdDisplayFailedForCheck(String placement) {
        // Does nothing when the app has set no listener. Otherwise it reports a display failure
        // with this unit's name and the placement.
        if (mAdListener != null) {
            mAdListener.onAdDisplayFailed(getAdUnitName(),placement);
        }
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement,boolean isRetry) {
        super.loadAdInternal(placement,isRetry);
    }

    @Override
    public void callAdLoadSuccess() {
        super.callAdLoadSuccess();
    }


    public void showAd() {
        showAd(null);
    }


    @Override
    @CallSuper
    public void destroyAd() {
        super.destroyAd();
    }

    @Override
    public void removeFromAdHelpers(String adUnitId) {
        // Removes by key only when the key still maps to this manager. Otherwise it removes one
        // entry whose value is this manager, which covers a null or stale ID.
        if (adUnitId != null && this == mAdHelpers.get(adUnitId)) {
            mAdHelpers.remove(adUnitId);
        } else {
            mAdHelpers.values().remove(this);

        }
    }


    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }


    @Override
    public boolean isReady() {
        // Readiness comes from the base helper's cached-ad check, not from a flag kept here.
        return super.isReadyForCacheAd();
    }

    @Override
    public AdTaskBase createOxAd(String placement, IdConfig config) {
        // placement must be non-null, since equals is called on it. For the default placement, Max
        // ads get MaxInterstitialWrapper and other ads get AdmobInterstitialAd2. Every other
        // placement gets MaxNativeInterstitialAd in both cases.
        if (!isNotMaxAd()) {
            if (placement.equals(getOxPlacementParams().getDefaultPlacement())) {
                return new MaxInterstitialWrapper(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener);
            }
            return new MaxNativeInterstitialAd(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        }
        if (placement.equals(getOxPlacementParams().getDefaultPlacement())) {
            return new AdmobInterstitialAd2(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener);
        }
        return new MaxNativeInterstitialAd(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener);
    }
}
