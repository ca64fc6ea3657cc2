/*
 * Runs interstitial ads per placement on top of AdHelper. createAd keeps one manager per placement
 * in a static map, and removeFromAdHelpers takes it out again. The constructor installs an
 * internal listener whose callbacks pass load, impression, show-failure, click and close events to
 * AdHelper's handle methods. Impression, show failure and close also finish the helper activity
 * and cancel its timer first. After a load failure that leaves isAllFailed set, the listener may
 * start a FAIL_RELOAD. Readiness comes from AdHelper's cached-ad check rather than a local flag.
 */
package com.adsdk.android.ads.interstitial;

import android.content.Context;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractAdComponent;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.FullScreenAdType;
import com.adsdk.core.AdShowStrategy;

import java.util.HashMap;

public class OxInterstitialAdManager extends AdHelper implements FullScreenAdType {
    /**
     * Keyed by placement; a null placement is a legal HashMap key, so it also gets one cached
     * manager.
     */
    private final static HashMap<String, OxInterstitialAdManager> mAdHelpers = new HashMap<>(1);


    public static OxInterstitialAdManager createAd(Context context, String placement) {
        // A cached manager is returned as is, so the context passed here is ignored. For example,
        // createAd(ctxA, "home") followed by createAd(ctxB, "home") returns the manager built with
        // ctxA.
        OxInterstitialAdManager helper = mAdHelpers.get(placement);
        if (helper != null) {
            return helper;
        } else {
            helper = new OxInterstitialAdManager(context, placement);
            mAdHelpers.put(placement, helper);
            return helper;
        }
    }

    public OxInterstitialAdManager(Context context, String placement) {
        super(context, placement, AdFormat.INTERSTITIAL.getPrilaRenCase());
        // The listener is set in the constructor, so callbacks from the first load already find
        // it.
        initAdListener();
    }

    public void initAdListener() {
        mInternalAdListener = new AbstractAdComponent() {
            @Override
            public void onAdLoaded(AdEventParams params) {
                setRetryAttempt();
                handleAdLoaded(params);
            }

            @Override
            public void onAdLoadFailed(AdEventParams params, int errorCode, String errorMessage) {
                handleAdLoadFailed(params, errorCode, errorMessage);
                // This check runs after handleAdLoadFailed has processed the failure.
                if (isAllFailed) {
                    // With dynamic mode off, any all-failed state reloads. With it on, only a
                    // failure whose ad unit id equals the floor id reloads, and a null params
                    // skips the reload.
                    if (!isOpenDynamic() || (params != null && params.getAdUnitId().equals(getFloorID()))) {
                        reload(AdShowStrategy.ReloadType.FAIL_RELOAD);
                    }
                }
            }

            @Override
            public void onAdImpression(AdEventParams params) {
                // Records that an impression was reported before the helper activity is finished
                // and the display is handled.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                handleAdDisplayed(params);
            }

            @Override
            public void onAdShowFailed(AdEventParams params, int errorCode, String errorMessage) {
                finishHelperActivityAndCancelTimer();
                handleAdDisplayFailed(params, errorCode, errorMessage);
            }

            @Override
            public void onAdClicked(AdEventParams params) {
                handleAdClicked(params);
            }

            @Override
            public void onAdClosed(AdEventParams params) {
                finishHelperActivityAndCancelTimer();
                handleAdClosed(params);
            }
        };
    }

    public void loadAd() {
        // A null activity placement is passed on to the base loadAd.
        loadAd(null);
    }

    @Override
    public void loadAd(String activityPlacement) {
        super.loadAd(activityPlacement);
    }

    @Override
    public void callOnAdDisplayFailedForCheck(String message) {
        // Nothing is reported when no listener has been set; otherwise the failure goes out with
        // the ad unit name and the given message.
        if (mAdListener != null) {
            mAdListener.onAdDisplayFailed(getAdUnitName(), message);
        }
    }

    @CallSuper
    @Override
    public void loadAdInternal(String activityPlacement, boolean isFirstLoad) {
        super.loadAdInternal(activityPlacement, isFirstLoad);
    }

    @Override
    public void callAdLoadSuccess() {
        super.callAdLoadSuccess();
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
    }

    @Override
    public void removeFromAdHelpers(String placement) {
        // The entry is removed by key only when the map holds this very instance under that
        // placement. Otherwise, for example with a null placement or one mapped to a different
        // manager, the values are searched and one entry holding this instance is removed.
        if (placement != null && this == mAdHelpers.get(placement)) {
            mAdHelpers.remove(placement);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    /**
     * Setup Ad Listener, {@link InterstitialAdListener}
     *
     * @param listener
     */
    public void setAdListener(InterstitialAdListener listener) {
        // Replaces any earlier listener; only one is held.
        mAdListener = listener;
    }

    /**
     * return the interstitial load status,
     *
     * @return true => loaded, false => not loaded
     */
    @Override
    public boolean isReady() {
        return super.isReadyForCacheAd();
    }
}
