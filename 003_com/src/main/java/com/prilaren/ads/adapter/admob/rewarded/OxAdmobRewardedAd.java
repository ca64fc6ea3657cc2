/*
 * Loads and shows an AdMob rewarded ad for the shared ad framework and passes earned rewards on.
 * loadAdInternal applies a dynamic floor to the request and calls RewardedAd.load. On success the
 * callback stores the ad, attaches the full-screen and paid-event callbacks, records mediation
 * info and floor revenue, and notifies the load listener on the UI thread. showAd shows the ad
 * after showAdWithDelay. Its reward callback logs the credit and, when the internal listener
 * handles rewards, hands it an AdReward. A close or a show failure drops the stored ad.
 */
package com.prilaren.ads.adapter.admob.rewarded;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.DelayedShowAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.RewardedAdHandler;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.rewarded.AdReward;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.prilaren.ads.adapter.admob.AdmobDynamicFloorHelper;

public class OxAdmobRewardedAd extends DelayedShowAd {
    private static final String TAG = "OxAdmobRewardedAd";

    /**
     * Set by a successful load and cleared by a failed load or by destroyAd's posted block;
     * isReady is simply whether it is non-null.
     */
    private RewardedAd mRewardedAd;
    /**
     * Gets impression, click, close and show-failure events; rewards reach it only when it is a
     * RewardedAdHandler.
     */
    private final AdEventListener mInternalAdListener;

    public OxAdmobRewardedAd(AdInstance unitConfig, IdConfig idConfig, Context context, AdEventListener adListener) {
        super(unitConfig, idConfig, context);
        mInternalAdListener = adListener;
    }

    private final RewardedAdLoadCallback mRewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            // Stored before onOxAdLoaded runs, because that method reads this field's response
            // info to record the mediation adapter.
            mRewardedAd = rewardedAd;
            mRewardedAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mRewardedAd.setOnPaidEventListener(mOnPaidEventListener);
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Clearing here means a failed reload also discards any ad left from an earlier load,
            // so isReady turns false.
            mRewardedAd = null;
            onOxAdLoadFail(loadAdError.getMessage());
            notifyAdLoadFailed(loadAdError.getMessage());
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // Response info is null when the reference has already been cleared; the revenue value
            // itself is still tracked.
            AdEvents.trackAdmobRevenue(mRewardedAd == null ? null : mRewardedAd.getResponseInfo(), adValue, getAdEventParams());
        }
    };


    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            getAdEventParams().setShowFailReason(adError.getMessage());
            AdEvents.logAdShowFailed(getOxPlacementParams(), getAdEventParams());
            // Dropping the ad on failure makes isReady false, so the caller must load again.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            // The shown ad is discarded on close, so a fresh load is needed for the next show.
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

    /**
     * Both notify methods post the load result through runOnUiThread and skip it when no load
     * listener is set.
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
        // Zeroed before posting so a floor from an earlier load is not reused; the posted block
        // stores the helper's new value.
        mDynamicFloorECPM = 0d;
        runOnUiThread(() -> {
            var adRequest = new AdRequest.Builder();
            // The helper gets the builder before build(), so anything it applies is part of this
            // request.
            mDynamicFloorECPM = AdmobDynamicFloorHelper.apply(adRequest, mIdConfig, getOxPlacementParams(), TAG, TAG);
            onOxAdRequest();

            RewardedAd.load(OxAdSdkManager.getInstance().getContext(), getAdUnitId(), adRequest.build(), mRewardedAdLoadCallback);
        });
    }


    @Override
    public void showAd(String placementId) {
        showAd(getActivity(), placementId);
    }

    @Override
    public void showAd(Activity activity, String placementId) {
        // The null check sits inside the delayed block because the reference may have been cleared
        // by the time it runs.
        showAdWithDelay(activity, () -> {
            if (mRewardedAd != null) {
                // The reward callback always logs the credit, but only a listener of type
                // RewardedAdHandler receives the reward.
                mRewardedAd.show(activity, rewardItem -> {
                    AdEvents.logAdAdapterGottenCredit(getOxPlacementParams(), getAdEventParams());
                    if (mInternalAdListener != null && mInternalAdListener instanceof RewardedAdHandler) {
                        // The reward item's amount and type are copied into the AdReward's amount
                        // and label.
                        var reward = new AdReward();
                        reward.setAmount(rewardItem.getAmount());
                        reward.setLabel(rewardItem.getType());
                        RewardedAdHandler rewardedAdHandler = (RewardedAdHandler) mInternalAdListener;
                        rewardedAdHandler.onRewarded(reward, getAdEventParams());
                    }
                });
            }
        });
    }

    @Override
    public void destroyAd() {
        // The reference is cleared in a block posted through runOnUiThread, not directly in this
        // call.
        runOnUiThread(() -> {
            mRewardedAd = null;
        });
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void onOxAdLoaded() {
        // Mediation info is recorded only when an ad is stored, yet the floor revenue and the base
        // handling below run either way.
        if (mRewardedAd != null) {
            ResponseInfo responseInfo = mRewardedAd.getResponseInfo();
            var adapterClassName = responseInfo.getMediationAdapterClassName();
            getAdEventParams().setMediationInfo(null, adapterClassName, null, 0, 0, null, 0d);
        }

        //如果是动态底价，需要设置一下单元的收益
        setRevenue(mDynamicFloorECPM / 1000);
        // The floor eCPM is divided by 1000 above to give the value per impression; for example, a
        // floor of 4.0 is reported as 0.004.
        super.onOxAdLoaded();
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {

    }
}
