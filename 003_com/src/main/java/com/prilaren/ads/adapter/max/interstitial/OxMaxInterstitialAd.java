/*
 * Wraps an AppLovin MAX interstitial as an AbstractOxAd adapter that loads, shows and reports one
 * ad unit. loadAdInternal creates the MAX object if needed. It then either requests an APS bid
 * first, whose callback attaches the response or error and then loads MAX, or goes straight to
 * loadMaxAd, which sets or clears a dynamic floor before loading. MAX load results are stored in
 * mMaxAd or mMaxError and passed to the base class handlers. The onOxAdLoaded and onOxAdLoadFail
 * overrides add waterfall details and revenue before delegating. destroyAd drops the MAX object,
 * so the next load builds a new one.
 */
package com.prilaren.ads.adapter.max.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AbstractOxAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.AdViewInspector;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.MaxSdkManager;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Locale;
import java.util.Map;

public class OxMaxInterstitialAd extends AbstractOxAd {

    private static final String TAG = "OxMaxInterstitialAd";

    /**
     * Caller-supplied listener for display events; it may be null, so every use checks it first.
     */
    private final AdEventListener mInternalAdListener;
    /**
     * Created lazily by initializeInterstitialAd and set to null by destroyAd; loadAdInternal and
     * loadAd recreate it when it is null.
     */
    private MaxInterstitialAd mInterstitialAd;
    /**
     * Holds the latest MAX load error so onOxAdLoadFail can read its waterfall.
     */
    private MaxError mMaxError;
    /**
     * Holds the latest loaded MAX ad; onOxAdLoaded reads it and destroyAd clears it.
     */
    private MaxAd mMaxAd;

    /**
     * Both outcomes end in loadAd, so the MAX request follows the APS attempt whether it succeeded
     * or failed; if the MAX object was destroyed meanwhile, no load happens.
     */
    private final ApsAdCallback mApsAdCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(@NonNull Object response) {
            Logger.debug(TAG, "Request OxMaxInterstitialAd Aps onSuccess");
            getAdEventParams().setApsResult("Success", null);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            if (mInterstitialAd != null) {
                mInterstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                loadAd();
            }
        }

        @Override
        public void onFailure(Object apsError) {
            Logger.debug(TAG, "Request OxMaxInterstitialAd Aps onFailure");
            // A null APS error is recorded with placeholder text instead of failing on toString.
            String errorMessage = apsError != null ? apsError.toString() : "Aps Error Is Null";
            getAdEventParams().setApsResult("Failed", errorMessage);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            if (mInterstitialAd != null) {
                mInterstitialAd.setLocalExtraParameter("amazon_ad_error", apsError);
                loadAd();
            }
        }
    };

    public OxMaxInterstitialAd(final AdInstance oxPlacementParams, final IdConfig idConfig, final Context context, AdEventListener adEventListener) {
        super(oxPlacementParams, idConfig, context);
        mInternalAdListener = adEventListener;
    }

    /**
     * Parameters stored before the MAX object existed are replayed here; when fallback is enabled,
     * MAX's own automatic retries are switched off.
     */
    private void initializeInterstitialAd() {
        mInterstitialAd = new MaxInterstitialAd(mIdConfig.getAdId());
        mInterstitialAd.setListener(mMaxAdListener);
        applyPreSetParameters(mInterstitialAd);
        AdViewInspector.getInstance().inspect(mInterstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());
        if (mIdConfig.isFallbackEnabled()) {
            mInterstitialAd.setExtraParameter("disable_auto_retries", "true");
        }
    }

    private boolean shouldLoadApsAd() {
        return OxApsAdManager.getInstance().shouldLoadApsInterstitial(mIdConfig.getMaxApsId());
    }

    private void loadApsAd() {
        Logger.debug(TAG, "Request OxMaxInterstitialAd Aps " + mIdConfig.getAdId());
        getAdEventParams().setApsStartTime(System.currentTimeMillis());
        AdEvents.logApsRequest(mOxPlacementParams, getAdEventParams());
        OxApsAdManager.getInstance().loadApsInterstitialAd(OxAdSdkManager.getInstance().getContext(), mApsAdCallback, mIdConfig.getMaxApsId(), mIdConfig.getApsType());
    }

    private void loadMaxAd() {
        // Per the log text, price is the floor revenue and dynamic is the jump-height percentage;
        // shouldApplyDynamicFloor decides whether both are usable.
        double dynamic = mIdConfig.getDynamic();
        double price = getOxPlacementParams().getPrice();
        Logger.debug(TAG, String.format(Locale.ENGLISH, "Request OxMaxInterstitialAd %s, FloorRevenue: %s, JumpHeightPer: %s", mIdConfig.getAdId(), price, dynamic));
        if (shouldApplyDynamicFloor(dynamic, price)) {
            applyDynamicFloor(dynamic, price);
        } else {
            // Clears the floor key because the MAX object is reused across loads; otherwise an
            // earlier load's floor would still apply.
            mInterstitialAd.setExtraParameter("jC7Fp", null);
        }
        loadAd();
    }

    private void applyDynamicFloor(double jumpHeightPer, double break_even_price) {
        // The ad cache for this ad unit is disabled whenever a dynamic floor is sent.
        MaxSdkManager.getInstance().disableAdCache(mIdConfig.getAdId());
        calculateDynamicFloorECPM(jumpHeightPer, break_even_price);
        Logger.debug(TAG, "Dynamic floorPrice: " + mDynamicFloorECPM);
        mInterstitialAd.setExtraParameter("jC7Fp", double2String(mDynamicFloorECPM));
    }

    private void loadAd() {
        // Every MAX request, whether direct or after APS, is announced through onOxAdRequest
        // before the object is checked and loaded.
        onOxAdRequest();
        if (mInterstitialAd == null) {
            initializeInterstitialAd();
        }
        mInterstitialAd.loadAd();
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
        mAdListener = adLoadListener;
        // Reset on each load so onOxAdLoaded uses the raw revenue unless applyDynamicFloor
        // computes a new floor for this request.
        mDynamicFloorECPM = 0;

        if (mInterstitialAd == null) {
            initializeInterstitialAd();
        }

        if (shouldLoadApsAd()) {
            loadApsAd();
        } else {
            loadMaxAd();
        }
    }

    @Override
    public void showAd(String extraInfo) {
        showAd(getActivity(), extraInfo);
    }

    @Override
    public void showAd(Activity activity, String extraInfo) {
        // The body runs after the base class delay and shows only if the ad is still present and
        // ready at that moment.
        showAdWithDelay(activity, () -> {
            getAdEventParams().markShown();
            getOxPlacementParams().setExtraInfo(extraInfo);
            if (mInterstitialAd != null && mInterstitialAd.isReady()) {
                // The revenue listener is attached just before showing, so paid events are tracked
                // with this ad's event params.
                mInterstitialAd.setRevenueListener(ad -> AdEvents.trackMaxAdRevenue(ad, getAdEventParams()));
                mInterstitialAd.showAd(extraInfo, activity);
            }
        });
    }
    
    @Override
    public void destroyAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        mMaxAd = null;
    }

    @Override
    public boolean isReady() {
        return mInterstitialAd != null && mInterstitialAd.isReady();
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        if (mInterstitialAd != null) {
            mInterstitialAd.setExtraParameter(key, value);
        }
    }

    public void applyPreSetParameters(@NonNull MaxInterstitialAd maxInterstitialAd) {
        // An empty preset map leaves the new MAX object untouched.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry: mMaxExtraParameterMap.entrySet()) {
            maxInterstitialAd.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onOxAdLoadFail(String adError) {
        MaxAdWaterfallInfo maxAdWaterfallInfo;
        // The waterfall name is recorded only when MAX supplied an error with waterfall info; the
        // failure is always passed on to super.
        if (mMaxError != null && (maxAdWaterfallInfo = mMaxError.getWaterfall()) != null) {
            Logger.debug("onAdLoadFailed waterfallName : " + maxAdWaterfallInfo.getName());
            getAdEventParams().setWaterfallName(maxAdWaterfallInfo.getName());
        }
        super.onOxAdLoadFail(adError);
    }

    @Override
    public void onOxAdLoaded() {
        // Without a stored MAX ad, the method returns without calling super, so the base class is
        // not told about the load.
        if (mMaxAd == null) {
            return;
        }
        MaxAdWaterfallInfo maxAdWaterfallInfo = mMaxAd.getWaterfall();
        String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
        Logger.debug(TAG, "Request OxMaxInterstitialAd onAdLoaded, waterfallName == " + waterfallName);
        getAdEventParams().setMediationInfo(
            mMaxAd.getSize().toString(),
            mMaxAd.getNetworkName(),
            waterfallName,
            maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1,
            maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1,
            mMaxAd.getCreativeId(),
            mMaxAd.getRevenue()
        );
        // The floor is an eCPM per thousand impressions and revenue is per impression, hence the
        // division. For example, a floor of 2.0 gives 0.002, and a MAX revenue of 0.0015 is
        // reported as 0.002. With no floor, the raw revenue is used.
        double actualRevenue = mDynamicFloorECPM == 0 ? mMaxAd.getRevenue() : Math.max(mMaxAd.getRevenue(), mDynamicFloorECPM / 1000);
        setRevenue(actualRevenue);
        super.onOxAdLoaded();
    }

    /**
     * Load outcomes go to the base class handlers; display, hide and click events are logged and
     * then forwarded to mInternalAdListener.
     */
    private final MaxAdListener mMaxAdListener = new MaxAdListener() {

        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            Logger.debug(TAG, "Request OxMaxInterstitialAd onAdLoaded, " + getAdUnitId());
            // Stored before handleAdLoaded so that onOxAdLoaded can read the ad's waterfall and
            // revenue.
            mMaxAd = maxAd;
            handleAdLoaded(OxMaxInterstitialAd.this);
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, MaxError maxError) {
            Logger.debug(TAG, "Request OxMaxInterstitialAd onAdLoadFailed " + maxError.getMessage() + ", adUnitId -> " + adUnitId);
            // Stored before handleAdLoadFailed so that onOxAdLoadFail can read the error's
            // waterfall.
            mMaxError = maxError;
            handleAdLoadFailed(OxMaxInterstitialAd.this, maxError.getMessage());
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError) {
            // The MAX message is kept as the show-fail reason, and the code and message are
            // forwarded to the listener.
            getAdEventParams().setShowFailReason(maxError.getMessage());
            AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), maxError.getCode(), maxError.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            // Shown state is marked again here because the actual display is confirmed only by
            // this MAX callback.
            getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            // Closing the ad is logged and forwarded; the MAX object is kept, and destroyAd must
            // be called separately to release it.
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }
    };
}
