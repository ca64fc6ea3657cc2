/*
 * Loads and shows an AdMob app-open ad for the shared ad framework. loadAdInternal applies a
 * dynamic floor to the request and starts AppOpenAd.load. On success the load callback stores the
 * ad, attaches the full-screen and paid-event callbacks, records mediation info and floor revenue,
 * then tells the load listener on the UI thread. Showing goes through showAdWithDelay. The
 * full-screen callbacks log each event and pass it to the internal event listener, and a close or
 * a show failure drops the stored ad.
 */
package com.prilaren.ads.adapter.admob.openads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.BaseFullscreenAd;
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
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.prilaren.ads.adapter.admob.AdmobDynamicFloorHelper;

/**
 * 开屏广告
 */
public class OxAdmobOpenAdsAd extends BaseFullscreenAd {
    private static final String TAG = "OxAdmobOpenAdsAd";
    /**
     * Holds the ad from the last successful load until the block posted by destroyAd clears it;
     * isReady, show and revenue tracking all read it.
     */
    private AppOpenAd mAppOpenAd;
    /**
     * Receives show-time events (impression, click, close, show failure), while load results go to
     * mAdListener, which loadAdInternal sets.
     */
    private final AdEventListener mInternalAdListener;

    public OxAdmobOpenAdsAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener adListener) {
        super(adInstance, idConfig, context);
        mInternalAdListener = adListener;
    }

    /**
     * Both notify methods post through runOnUiThread and do nothing if no load listener has been
     * set.
     */
    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    private void notifyAdLoadFailed(String msg) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, msg);
            }
        });
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
        mAdListener = adLoadListener;
        // Reset before the request is posted so a floor from an earlier load is not carried over;
        // the helper's return value replaces it inside the posted block.
        mDynamicFloorECPM = 0d;
        runOnUiThread(() -> {
            var adRequest = new AdRequest.Builder();
            // The builder is handed to the helper before build(), so whatever it applies is part
            // of this request.
            mDynamicFloorECPM = AdmobDynamicFloorHelper.apply(adRequest, mIdConfig, getOxPlacementParams(), TAG, TAG);
            onOxAdRequest();
            AppOpenAd.load(OxAdSdkManager.getInstance().getContext(), getAdUnitId(), adRequest.build(), mAdLoadCallback);

        });
    }

    final private AppOpenAd.AppOpenAdLoadCallback mAdLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
            // Assigned first because onOxAdLoaded reads this field's response info and returns
            // early while it is null.
            mAppOpenAd = appOpenAd;
            mAppOpenAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mAppOpenAd.setOnPaidEventListener(mOnPaidEventListener);
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            var errorMsg = loadAdError.getMessage();
            onOxAdLoadFail(errorMsg);
            notifyAdLoadFailed(errorMsg);
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // If the reference was already cleared, revenue is still tracked but with null
            // response info.
            AdEvents.trackAdmobRevenue(mAppOpenAd == null ? null : mAppOpenAd.getResponseInfo(), adValue, getAdEventParams());
        }
    };

    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            getAdEventParams().markShown();
            // Called when fullscreen content is shown.
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }

        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            // Called when fullscreen content failed to show.
            getAdEventParams().setShowFailReason(adError.getMessage());
            AdEvents.logAdShowFailed(getOxPlacementParams(), getAdEventParams());
            // Dropping the ad makes isReady false, so another load is needed before the next show.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }

        @Override
        public void onAdClicked() {
            // Called when ad is clicked.
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }
    };

    @Override
    public void showAd(String s) {
        showAd(getActivity(), s);
    }

    @Override
    public void showAd(Activity activity, String s) {
        // The reference is checked again inside the delayed block because it may have been cleared
        // before the block runs.
        showAdWithDelay(activity, () -> {
            if (mAppOpenAd != null) {
                mAppOpenAd.show(activity);
            }
        });
    }

    @Override
    public boolean isReady() {
        return mAppOpenAd != null;
    }

    @Override
    public void destroyAd() {
        // The reference is cleared inside a block posted through runOnUiThread rather than
        // directly.
        runOnUiThread(() -> {
            mAppOpenAd = null;
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // The key and value are ignored; only a log line is written.
        Logger.log(TAG, "Admob开屏广告暂不支持setExtraParameter方法");
    }

    @Override
    public void onOxAdLoaded() {
        // With no stored ad, this returns early, so mediation info, floor revenue and the base
        // handling are all skipped.
        if (mAppOpenAd == null) {
            return;
        }
        ResponseInfo responseInfo = mAppOpenAd.getResponseInfo();
        var adapterClassName = responseInfo.getMediationAdapterClassName();
        getAdEventParams().setMediationInfo(null,
                adapterClassName,
                null, 0, 0, null, 0d);
        //如果是动态底价，需要设置一下单元的收益
        setRevenue(mDynamicFloorECPM / 1000);
        // The revenue set just above is the floor eCPM divided by 1000, the value per impression;
        // for example, a floor of 2.5 gives 0.0025.
        super.onOxAdLoaded();
    }
}
