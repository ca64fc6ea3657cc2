/*
 * Wraps an AppLovin MAX rewarded ad for the ad layer. loadAdInternal creates the MAX instance on
 * the UI thread and either requests an APS bid first or loads straight through MAX. The listener
 * callbacks record event parameters and send load results to the load listener, while display,
 * click, reward and close events go to the internal listener. mUserRewarded and
 * mOnRewardedVideoStartedTime are shared by the display, reward and hide callbacks, so a closed ad
 * with no reward callback can still grant a default reward. The instance is created lazily, and
 * after destroyAd the next load creates it again.
 */
package com.prilaren.ads.adapter.max.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.IdConfig;
import com.adsdk.core.AdEvents;
import com.adsdk.core.MaxSdkManager;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdInstance;
import com.adsdk.core.DelayedShowAd;
import com.adsdk.core.AbstractAd;
import com.adsdk.core.Logger;
import com.adsdk.core.AdViewInspector;
import com.adsdk.core.RewardedAdHandler;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OxMaxRewardedAd extends DelayedShowAd {

    private static final String TAG = "OxMaxRewardedAd";

    /**
     * 这个值用于判断在Google广告过来的，半截看了激励视频广告，如何在指定时间后还没有回调奖励则给用户一个通用的奖励。
     */
    private static final long MIN_REWARD_DURATION_MS = TimeUnit.SECONDS.toMillis(15);
    /**
     * Stored by onAdLoadFailed before onOxAdLoadFail runs, so the override can read the failed
     * waterfall's name.
     */
    private MaxError mMaxError;
    /**
     * Last loaded ad, read by onOxAdLoaded for mediation info and revenue; cleared by destroyAd.
     */
    private MaxAd mMaxAd;

    /**
     * Created lazily by initializeRewardedAdIfNeeded and set to null by destroyAd; isReady and
     * every load and show check it.
     */
    private MaxRewardedAd mRewardedAd;
    /**
     * Receives impression, show-failure, click, reward and close events; load results go to
     * mAdListener instead.
     */
    private final AdEventListener mInternalAdListener;

    /**
     * Uptime at display, compared on close with MIN_REWARD_DURATION_MS; reset to 0 after every
     * close.
     */
    private long mOnRewardedVideoStartedTime = 0L;
    /**
     * Written by the reward callback and read on hide; reset when a show starts and after each
     * close.
     */
    private volatile boolean mUserRewarded = false;

    public OxMaxRewardedAd(AdInstance adInstance, IdConfig idConfig, Context appContext, AdEventListener listener) {
        super(adInstance, idConfig, appContext);
        this.mInternalAdListener = listener;
    }

    /**
     * Both outcomes attach the APS result to the MAX request as a local extra and then start the
     * load through loadAd, which skips the dynamic floor that loadMaxAd applies. If the ad was
     * destroyed meanwhile, no load starts and no load listener is notified.
     */
    private final ApsAdCallback mApsAdCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(@NonNull Object amazonAdRequest) {
            Logger.log(TAG, "Request MaxRewardedAd Aps onSuccess");
            getAdEventParams().setApsResult("Success", null);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            if (mRewardedAd != null) {
                mRewardedAd.setLocalExtraParameter("amazon_ad_response", amazonAdRequest);
                loadAd();
            }
        }

        @Override
        public void onFailure(Object adError) {
            Logger.log(TAG, "Request MaxRewardedAd Aps onFailure");
            getAdEventParams().setApsResult("Failed", adError != null ? adError.toString() : "Aps Error Is Null");
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            if (mRewardedAd != null) {
                mRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                loadAd();
            }
        }
    };

    private final MaxRewardedAdListener mMaxAdListener = new MaxRewardedAdListener() {

        @Override
        public void onAdLoaded(@NonNull MaxAd ad) {
            Logger.log(TAG, "Request MaxRewardedAd onAdLoaded, " + getAdUnitId());
            mMaxAd = ad;
            // Runs before notifyAdLoaded so mediation info and revenue are set before the listener
            // hears of the load.
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, MaxError error) {
            Logger.log(TAG, "Request MaxRewardedAd onAdLoadFailed " + error.getMessage());
            // Must be set before onOxAdLoadFail, which reads its waterfall.
            mMaxError = error;
            onOxAdLoadFail(error.getMessage());
            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd ad) {
            // Uptime clock, so the 15-second check on close is not affected by wall-clock changes.
            mOnRewardedVideoStartedTime = SystemClock.uptimeMillis();
            getAdEventParams().markShown();
            // 打印log
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
            getAdEventParams().setShowFailReason(error.getMessage());
            AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdClicked(@NonNull MaxAd ad) {
            // 打印log
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward maxReward) {
            // Set first so the hide callback sees it and grants no second, default reward.
            mUserRewarded = true;
            AdEvents.logAdAdapterGottenCredit(getOxPlacementParams(), getAdEventParams());
            // Only listeners that implement RewardedAdHandler can receive rewards; others get just
            // the credit log.
            if (mInternalAdListener != null && mInternalAdListener instanceof RewardedAdHandler) {
                AdReward reward = new AdReward();
                reward.setLabel(maxReward.getLabel());
                reward.setAmount(maxReward.getAmount());
                ((RewardedAdHandler) mInternalAdListener).onRewarded(reward, getAdEventParams());
            }
        }


        @Override
        public void onAdHidden(@NonNull MaxAd ad) {
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            // Without a RewardedAdHandler, neither the default-reward check nor onAdClosed runs,
            // and the reward state is not reset here.
            if (mInternalAdListener != null && mInternalAdListener instanceof RewardedAdHandler) {
                handleRewardIfNotGiven(ad);
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }
    };

    private void initializeRewardedAdIfNeeded() {
        if (mRewardedAd == null) {
            MaxRewardedAd maxAd = MaxRewardedAd.getInstance(mIdConfig.getAdId());
            mRewardedAd = maxAd;
            maxAd.setListener(mMaxAdListener);
            // Copies parameters collected before the instance existed, because setExtraParameter
            // does nothing while mRewardedAd is null.
            applyPreSetParameters(mRewardedAd);
            AdViewInspector.getInstance().inspect(mRewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());
            // 启动备用广告,关闭max自动重试
            if (mIdConfig.isFallbackEnabled()) {
                mRewardedAd.setExtraParameter("disable_auto_retries", "true");
            }
        }
    }

    private boolean shouldLoadApsAd() {
        return OxApsAdManager.getInstance().shouldLoadApsRewarded(mIdConfig.getMaxApsId());
    }

    private void loadApsAd() {
        Logger.log(TAG, "Request MaxRewardedAd Aps " + mIdConfig.getAdId());
        getAdEventParams().setApsStartTime(System.currentTimeMillis());
        AdEvents.logApsRequest(getOxPlacementParams(), getAdEventParams());
        OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), mApsAdCallback, mIdConfig.getMaxApsId());
    }

    private void loadMaxAd() {
        double dynamic = mIdConfig.getDynamic();
        double floorPrice = getOxPlacementParams().getPrice();
        Logger.log(TAG, String.format(Locale.ENGLISH, "Request MaxRewardedAd %s, FloorRevenue: %s, JumpHeightPer: %s", mIdConfig.getAdId(), floorPrice, dynamic));
        // The else branch clears the key, so a floor from an earlier load does not stay on the
        // reused instance.
        if (shouldApplyDynamicFloor(dynamic, floorPrice)) {
            applyDynamicFloor(dynamic, floorPrice);
        } else {
            mRewardedAd.setExtraParameter("jC7Fp", null);
        }

        loadAd();
    }

    private void applyDynamicFloor(double dynamic, double floorPrice) {
        // Turns off the ad cache for this unit before the floor is set.
        MaxSdkManager.getInstance().disableAdCache(mIdConfig.getAdId());
        calculateDynamicFloorECPM(dynamic, floorPrice);
        Logger.log(TAG, "Dynamic floorPrice: " + mDynamicFloorECPM);
        // mDynamicFloorECPM is kept and later read by onOxAdLoaded to raise the reported revenue.
        mRewardedAd.setExtraParameter("jC7Fp", double2String(mDynamicFloorECPM));
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // Runs for every load, including the one started after an APS result.
        onOxAdRequest();
        // Recreates the instance if destroyAd cleared it while an APS request was pending.
        if (mRewardedAd == null) {
            initializeRewardedAdIfNeeded();
        }
        mRewardedAd.loadAd();
    }

    /**
     * 没有收到{@link MaxRewardedAdListener#onUserRewarded(MaxAd, MaxReward)}回调时给用户奖励，Google广告需展示满指定时间
     *
     * @param maxAd 当前展示的广告
     */
    private void handleRewardIfNotGiven(MaxAd maxAd) {
        // Example: a Google ad closed 20 s after display gives 20000 >= 15000, so the default
        // reward is granted; closed after 10 s, none is. A non-Google network always gets the
        // default reward when none was received.
        if (!mUserRewarded) {
            if (!isGoogleAds(maxAd.getNetworkName())) {
                giveDefaultReward();
            } else if ((SystemClock.uptimeMillis() - mOnRewardedVideoStartedTime) >= MIN_REWARD_DURATION_MS) {
                giveDefaultReward();
            }
        }

        // Cleared so the state of one show cannot carry into the next.
        mUserRewarded = false;
        mOnRewardedVideoStartedTime = 0L;
    }

    /**
     * 给予用户一个通用的奖励
     */
    private void giveDefaultReward() {
        // An AdReward with no label or amount set marks the fallback reward.
        if (mInternalAdListener != null && mInternalAdListener instanceof RewardedAdHandler) {
            ((RewardedAdHandler) mInternalAdListener).onRewarded(new AdReward(), getAdEventParams());
        }
    }

    private void notifyAdLoaded() {
        // Posts to the UI thread, so the load listener is always called there.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    private void notifyAdLoadFailed(String error) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, error);
            }
        });
    }

    private boolean isGoogleAds(String networkName) {
        if (TextUtils.isEmpty(networkName)) {
            return false;
        }

        // Case-insensitive substring test: for example, "Google AdMob" or "ADMOB" both count as
        // Google.
        String lowerCase = networkName.toLowerCase();
        return lowerCase.contains("google") || lowerCase.contains("admob");
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener listener) {
        // Stored before the UI-thread work so the MAX and APS callbacks can reach it.
        mAdListener = listener;
        runOnUiThread(() -> {
            initializeRewardedAdIfNeeded();
            if (shouldLoadApsAd()) {
                loadApsAd();
            } else {
                loadMaxAd();
            }
        });
    }

    @Override
    public void showAd(String extraInfo) {
        showAd(getActivity(), extraInfo);
    }

    @Override
    public void showAd(Activity activity, String extraInfo) {
        // Reset before the delay, so a stale flag cannot suppress the default reward for this
        // show.
        mUserRewarded = false;
        showAdWithDelay(activity, () -> {
            getAdEventParams().markShown();
            getOxPlacementParams().setExtraInfo(extraInfo);
            // If the ad is not ready, nothing is shown and no show-failure callback is sent.
            if (mRewardedAd != null && mRewardedAd.isReady()) {
                // The revenue listener is attached on each show, so revenue is tracked with the
                // current event parameters.
                mRewardedAd.setRevenueListener(ad -> AdEvents.trackMaxAdRevenue(ad, getAdEventParams()));
                mRewardedAd.showAd(extraInfo, activity);
            }
        });
    }

    @Override
    public void destroyAd() {
        runOnUiThread(() -> {
            if (mRewardedAd != null) {
                mRewardedAd.destroy();
                // Setting it to null makes isReady false and lets the next load create a fresh
                // instance.
                mRewardedAd = null;
            }
            mMaxAd = null;
        });
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null && mRewardedAd.isReady();
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // While no instance exists, the value is dropped here.
        runOnUiThread(() -> {
            if (mRewardedAd != null) {
                mRewardedAd.setExtraParameter(key, value);
            }
        });
    }

    public void applyPreSetParameters(@NonNull MaxRewardedAd rewardedAd) {
        // Skips the loop when nothing was preset.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> en : mMaxExtraParameterMap.entrySet()) {
            rewardedAd.setExtraParameter(en.getKey(), en.getValue());
        }
    }

    @Override
    public void onOxAdLoadFail(String errorMsg) {
        if (mMaxError != null) {
            MaxAdWaterfallInfo waterfallInfo = mMaxError.getWaterfall();
            if (waterfallInfo != null) {
                Logger.log("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
                getAdEventParams().setWaterfallName(waterfallInfo.getName());
            }
        }
        // The base handling runs only after the waterfall name is recorded.
        super.onOxAdLoadFail(errorMsg);
    }

    @Override
    public void onOxAdLoaded() {
        // Without a loaded ad this returns early and the base onOxAdLoaded is not called.
        if (mMaxAd == null) {
            return;
        }

        String waterfallName = null;
        MaxAdWaterfallInfo waterfallInfo = mMaxAd.getWaterfall();
        if (waterfallInfo != null) {
            waterfallName = waterfallInfo.getName();
        }
        Logger.log(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
        // -1 marks an unknown network response count and latency when MAX gives no waterfall info.
        getAdEventParams().setMediationInfo(mMaxAd.getSize().toString(), mMaxAd.getNetworkName(), waterfallName, waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1, mMaxAd.getCreativeId(), mMaxAd.getRevenue());
        // The floor is in eCPM, so dividing by 1000 gives a per-impression value. Example: with a
        // floor of 2.0 and an ad revenue of 0.0015, max(0.0015, 0.002) records 0.002. With no
        // dynamic floor (0), the ad revenue is used as is.
        double revenue = mDynamicFloorECPM == 0 ? mMaxAd.getRevenue() : Math.max(mMaxAd.getRevenue(), mDynamicFloorECPM / 1000);
        setRevenue(revenue);
        super.onOxAdLoaded();
    }
}
