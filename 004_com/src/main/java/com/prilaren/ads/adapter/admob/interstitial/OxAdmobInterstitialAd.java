/*
 * Wraps a Google Mobile Ads InterstitialAd on top of v1. loadAdInternal posts InterstitialAd.load
 * to the UI thread; on success the callback keeps the ad, attaches the full-screen and paid-event
 * listeners, and then calls handleAdLoaded; on failure it passes the message to
 * handleAdLoadFailed. Readiness is just whether an ad reference is held. The reference is dropped
 * after a dismissal or a failed show, so another load is needed before the next show.
 */
package com.prilaren.ads.adapter.admob.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.r;
import com.adsdk.a.v1;
import com.adsdk.a.w0;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class OxAdmobInterstitialAd extends v1 {

    private static final String TAG = "OxAdmobInterstitialAd";

    /**
     * Set only by the load callback and cleared by destroyAd; being non-null is what isReady
     * reports.
     */
    private InterstitialAd mInterstitialAd;

    private final i mInternalAdListener;

    public OxAdmobInterstitialAd(b2 adConfig, w0 oxPlacementParams, Activity activity, i adEventListener) {
        super(adConfig, oxPlacementParams, activity);
        mInternalAdListener = adEventListener;
    }

    private final InterstitialAdLoadCallback mInterstitialAdLoadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            mInterstitialAd = interstitialAd;
            // Both listeners are attached before handleAdLoaded, so they are in place before
            // anyone can show the ad.
            mInterstitialAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mInterstitialAd.setOnPaidEventListener(mOnPaidEventListener);
            handleAdLoaded(OxAdmobInterstitialAd.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            String msg = loadAdError.getMessage();
            handleAdLoadFailed(OxAdmobInterstitialAd.this, msg);
        }

    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {

        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // Falls back to "unknown" when no ad is held.
            String adapterClassName = "unknown";
            if (mInterstitialAd != null) {
                ResponseInfo responseInfo = mInterstitialAd.getResponseInfo();
                adapterClassName = responseInfo.getMediationAdapterClassName();
            }
            e.a(adapterClassName, adValue, getAdEventParams());
        }

    };

    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            // A() runs on the params before they are passed to e and to the internal listener,
            // matching the banner's impression path.
            getAdEventParams().A();
            e.e(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.c(getAdEventParams());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            getAdEventParams().b(adError.getMessage());
            e.i(getOxPlacementParams(), getAdEventParams());
            // The reference is dropped before the internal listener runs, so isReady is already
            // false when that listener is called.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            e.b(getOxPlacementParams(), getAdEventParams());
            if(mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            e.c(getOxPlacementParams(), getAdEventParams());
            // Dismissal drops the ad; a reload is needed before showing again.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.d(getAdEventParams());
            }
        }

    };

    @Override
    public void loadAdInternal(i1.a adListener) {
        // The listener is stored before the load is posted, so it is in place when the load
        // callbacks run.
        mAdListener = adListener;
        runOnUiThread(() -> {
            r.a(TAG, "Request AdmobInterstitialAd frequency, id = " + getAdUnitId());
            onOxAdRequest();
            final AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(mActivity, getAdUnitId(), adRequest, mInterstitialAdLoadCallback);
        });
    }

    @Override
    public void showAd(String alternateAdUnit) {
        // The null check inside the runnable covers an ad dropped by destroyAd while the delay is
        // pending.
        showAdWithDelay(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(mActivity);
            }
        });
    }

    @Override
    public boolean isReady() {
        return mInterstitialAd != null;
    }

    @Override
    public void destroyAd() {
        // Only releases the reference; no SDK call is made.
        mInterstitialAd = null;
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
    }

    @Override
    public void onOxAdLoaded() {
        // With no ad held, super.onOxAdLoaded is skipped as well.
        if (mInterstitialAd == null) {
            return;
        }
        ResponseInfo responseInfo = mInterstitialAd.getResponseInfo();
        String adapterClassName = responseInfo.getMediationAdapterClassName();
        getAdEventParams().a(null, adapterClassName, null, 0, 0, null, 0);
        super.onOxAdLoaded();
    }

}
