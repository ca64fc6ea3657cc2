/*
 * Loads and shows a full-screen AdMob InterstitialAd through the SDK's AbstractOxAd base.
 * loadAdInternal resets the floor eCPM, then on the UI thread builds a request whose floor and
 * custom targeting come from AdmobDynamicFloorHelper, and starts InterstitialAd.load. The load
 * callback keeps the ad, attaches the full-screen and paid-event callbacks and hands the result to
 * handleAdLoaded. Full-screen callbacks log through AdEvents and notify the internal listener.
 * Dismissal or a show failure drops the ad, so isReady turns false until the next load.
 * onOxAdLoaded turns the stored floor eCPM into the reported revenue.
 */
package com.prilaren.ads.adapter.admob.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AbstractOxAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prilaren.ads.adapter.admob.AdmobDynamicFloorHelper;

public class OxAdmobInterstitialAd extends AbstractOxAd {

    private static final String TAG = "OxAdmobInterstitialAd";

    private InterstitialAd mInterstitialAd;

    /**
     * Receives impression, click, close and show-failure events; it may be null, and each use
     * checks for that.
     */
    private final AdEventListener mInternalAdListener;

    public OxAdmobInterstitialAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener internalAdListener) {
        super(adInstance, idConfig, context);

        mInternalAdListener = internalAdListener;
    }

    private final InterstitialAdLoadCallback mInterstitialAdLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            Logger.log(TAG, "onAdLoaded, id = " + getAdUnitId() + ",Extras --> " + interstitialAd.getResponseInfo().getResponseExtras());
            mInterstitialAd = interstitialAd;
            // The callbacks are attached before handleAdLoaded, so they are in place before
            // anything can show the ad.
            mInterstitialAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mInterstitialAd.setOnPaidEventListener(mOnPaidEventListener);
            handleAdLoaded(OxAdmobInterstitialAd.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            Logger.log(TAG, "onAdFailedToLoad, id = " + getAdUnitId() + ", error --> " + loadAdError.getMessage());
            handleAdLoadFailed(OxAdmobInterstitialAd.this, loadAdError.getMessage());
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {

        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            AdEvents.trackAdmobRevenue(mInterstitialAd == null ? null : mInterstitialAd.getResponseInfo(), adValue, OxAdmobInterstitialAd.this.getAdEventParams());
        }
    };

    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            OxAdmobInterstitialAd.this.getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(OxAdmobInterstitialAd.this.getOxPlacementParams(), OxAdmobInterstitialAd.this.getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            OxAdmobInterstitialAd.this.getAdEventParams().setShowFailReason(adError.getMessage());
            AdEvents.logAdAdapterShowFailed(OxAdmobInterstitialAd.this.getOxPlacementParams(), OxAdmobInterstitialAd.this.getAdEventParams());
            // The ad is dropped before the internal listener is told, so isReady is already false
            // when it reacts.
            OxAdmobInterstitialAd.this.destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdEvents.logAdAdapterClick(OxAdmobInterstitialAd.this.getOxPlacementParams(), OxAdmobInterstitialAd.this.getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            AdEvents.logAdAdapterClose(OxAdmobInterstitialAd.this.getOxPlacementParams(), OxAdmobInterstitialAd.this.getAdEventParams());
            OxAdmobInterstitialAd.this.destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }
    };

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Stores the floor that onOxAdLoaded later divides by 1000. TAG serves as both the log tag
        // and the request type.
        mDynamicFloorECPM = AdmobDynamicFloorHelper.apply(builder, mIdConfig, getOxPlacementParams(), TAG, TAG);
        return builder.build();
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
        mAdListener = adLoadListener;
        // Reset before posting, so the value stays 0 until createAdRequest runs on the UI thread
        // and no floor from an earlier load lingers.
        mDynamicFloorECPM = 0.0;

        runOnUiThread(() -> {
            Logger.log(TAG, "Request AdmobInterstitialAd, id = " + getAdUnitId());
            AdRequest request = createAdRequest();
            onOxAdRequest();
            InterstitialAd.load(OxAdSdkManager.getInstance().getContext(), getAdUnitId(), request, mInterstitialAdLoadCallback);
        });
    }

    @Override
    public void showAd(String placementName) {
        // Uses the base class's current activity.
        showAd(getActivity(), placementName);
    }

    @Override
    public void showAd(Activity activity, String placementName) {
        showAdWithDelay(activity, () -> {
            if (mInterstitialAd != null) {
                // Rechecked inside the task because the ad may have been dropped during the delay.
                mInterstitialAd.show(activity);
            }
        });
    }

    @Override
    public boolean isReady() {
        return mInterstitialAd != null;
    }

    @Override
    public void destroyAd() {
        // Only the reference is released; isReady becomes false and a new load is needed.
        mInterstitialAd = null;
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Do nothing.
    }

    @Override
    public void onOxAdLoaded() {
        if (mInterstitialAd == null) {
            return;
        }

        ResponseInfo responseInfo = mInterstitialAd.getResponseInfo();

        String adapterName = responseInfo.getMediationAdapterClassName();
        getAdEventParams().setMediationInfo(null, adapterName, null, 0, 0L, null, 0.0);
        // Converts the floor eCPM back to a per-impression value. A price of 0.002 with factor 1.5
        // gives 3.0 / 1000 = 0.003. With a non-positive factor, the helper's unscaled result makes
        // this equal the price itself.
        setRevenue(mDynamicFloorECPM / 1000);
        super.onOxAdLoaded();
    }
}
