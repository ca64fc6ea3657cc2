/*
 * Adapts an AdMob rewarded ad to the superclass's load and show lifecycle and delivers the earned
 * reward. loadAdInternal stores the loader listener and requests a RewardedAd on the UI thread;
 * mRewardedAdLoadCallback keeps a loaded ad in mRewardedAd, attaches the paid-event and
 * full-screen callbacks, passes the mediation adapter class name into the event params and
 * notifies the loader listener. showAd displays the ad through showAdWithDelay with a reward
 * handler that copies the AdMob reward into an AdReward for a p2 listener. Full-screen callbacks
 * forward show, failed show, dismissal and click to e and to mInternalAdListener, and mRewardedAd
 * is cleared after dismissal, a failed show or a failed load.
 */
package com.prilaren.ads.adapter.admob.rewarded;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.e2;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.p2;
import com.adsdk.a.w0;
import com.adsdk.android.ads.rewarded.AdReward;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class OxAdmobRewardedAd extends e2 {

    private static final String TAG = "OxAdmobRewardedAd";
    private RewardedAd mRewardedAd;
    private final i mInternalAdListener;


    /**
     * internalAdListener may be null; callbacks check it before use, and reward delivery also
     * needs it to be a p2.
     */
    public OxAdmobRewardedAd(b2 adEventParams,
                             w0 oxPlacementParams,
                             Activity activity, i internalAdListener) {
        super(adEventParams, oxPlacementParams, activity);
        mInternalAdListener = internalAdListener;
    }

    private void notifyAdLoaded() {
        // The null check sits inside the UI-thread task, so a listener that is null when the task
        // runs is skipped.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this);
            }
        });
    }

    private void notifyAdLoadFailed(String errorMsg) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this, errorMsg);
            }
        });
    }

    @Override
    public void loadAdInternal(i1.a adLoaderListener) {
        // The listener is stored even when the activity check fails, in which case no request is
        // made and the listener is never called.
        mAdListener = adLoaderListener;
        if (!isActivityValid()) {
            return;
        }
        runOnUiThread(() -> {
            // Runs before RewardedAd.load, so it always precedes either load callback.
            onOxAdRequest();
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(mActivity, getAdUnitId(), request, mRewardedAdLoadCallback);
        });
    }

    @Override
    public void showAd(String placement) {
        showAdWithDelay(() -> {
            // Nothing happens if the ad was never loaded or has already been cleared by destroyAd.
            if (mRewardedAd == null) {
                return;
            }
            // The reward handler runs only when AdMob grants the reward; e.d is called for every
            // grant, but the AdReward is built only for a non-null p2 listener.
            mRewardedAd.show(mActivity, item -> {
                e.d(getOxPlacementParams(), getAdEventParams());
                if (mInternalAdListener != null && mInternalAdListener instanceof p2) {
                    AdReward rewardResult = new AdReward();
                    // Amount and type from the AdMob reward item are copied unchanged, for example
                    // amount 10 with type "coins" becomes amount 10 with label "coins".
                    rewardResult.setAmount(item.getAmount());
                    rewardResult.setLabel(item.getType());
                    ((p2) mInternalAdListener).a(rewardResult, getAdEventParams());
                }
            });
        });
    }

    @Override
    public void destroyAd() {
        // Posted to the UI thread, so isReady may still return true until the clear runs.
        runOnUiThread(() -> mRewardedAd = null);
    }

    @Override
    public boolean isReady() {
        // True from a successful load until the posted clear runs; a failed load sets it false.
        return mRewardedAd != null;
    }

    @Override
    public void setExtraParameter(@NonNull String s, @Nullable String s1) {
    }

    @Override
    public void onOxAdLoaded() {
        // Unlike the app-open adapter, super.onOxAdLoaded still runs when no ad is held, just
        // without the network name.
        if (mRewardedAd != null) {
            //设置上报前父类额外信息
            String networkName = mRewardedAd.getResponseInfo().getMediationAdapterClassName();
            // Only the network name is supplied; every other argument is null or zero.
            getAdEventParams().a(null, networkName, null, 0, 0L, null, 0.0);
        }
        super.onOxAdLoaded();
    }

    private final RewardedAdLoadCallback mRewardedAdLoadCallback = new RewardedAdLoadCallback() {

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAD) {
            // The ad is stored and its callbacks attached before onOxAdLoaded reads its response
            // info and before the listener is notified, so isReady is true when the listener hears
            // of the load.
            mRewardedAd = rewardedAD;
            mRewardedAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mRewardedAd.setOnPaidEventListener(mOnPaidEventListener);
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Clearing here makes isReady false after a failed reload, even if an earlier ad was
            // held.
            mRewardedAd = null;
            onOxAdLoadFail(loadAdError.getMessage());
            notifyAdLoadFailed(loadAdError.getMessage());
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // Falls back to "unknown" when the ad has already been cleared.
            String networkName = "unknown";
            if (mRewardedAd != null) {
                networkName = mRewardedAd.getResponseInfo().getMediationAdapterClassName();
            }
            e.a(networkName, adValue, getAdEventParams());
        }
    };

    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            // A() runs on the params before e.e and the listener receive them.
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
            // A failed show drops the ad, so a new load is needed before showing again.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            e.c(getOxPlacementParams(), getAdEventParams());
            // A dismissed ad is dropped, so each loaded rewarded ad is shown only once.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.d(getAdEventParams());
            }
        }

        @Override
        public void onAdClicked() {
            e.b(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams());
            }
        }
    };
}
