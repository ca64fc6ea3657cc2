/*
 * Adapts a MAX app-open ad to BaseFullscreenAd. loadAdInternal goes to the UI thread, creates one
 * MaxAppOpenAd if needed, reports the request, sets or clears the dynamic floor and loads. The
 * shared MaxAdListener stores the loaded ad or error, records waterfall and revenue data through
 * onOxAdLoaded or onOxAdLoadFail, then notifies the caller's AdLoadListener on the UI thread.
 * Display, display-failure, click and close events are logged and forwarded to the optional
 * internal listener. Readiness is read from the SDK object itself, and destroyAd drops that
 * object, so the next load creates a new one.
 */
package com.prilaren.ads.adapter.max.openads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdInstance;
import com.adsdk.core.BaseFullscreenAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.MaxSdkManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.Locale;
import java.util.Map;

public class OxMaxOpenAdsAd extends BaseFullscreenAd {
    private static final String TAG = "OxMaxOpenAdsAd";
    /**
     * Optional; receives impression, show-failure, click and close events.
     */
    private final AdEventListener mInternalAdListener;
    private MaxAd mMaxAd;
    private MaxError mMaxError;
    /**
     * Created lazily on the UI thread and set back to null by destroyAd.
     */
    private MaxAppOpenAd mAppOpenAd;

    public OxMaxOpenAdsAd(AdInstance adInstance, IdConfig idConfig, Context context, @Nullable AdEventListener
            internalAdListener) {
        super(adInstance, idConfig, context);
        mInternalAdListener = internalAdListener;
    }

    /**
     * 加载Max广告
     */
    private void loadMaxAd() {
        double jumpHeightPer = mIdConfig.getDynamic();
        double floorRevenue = getOxPlacementParams().getPrice();
        Logger.log(TAG, String.format(Locale.ENGLISH, "Request OxMaxOpenAdsAd %s, FloorRevenue: %s, " +
                        "JumpHeightPer: %s", mIdConfig.getAdId(), floorRevenue,
                jumpHeightPer));
        // The config's dynamic factor and the placement's price decide whether a dynamic floor is
        // sent.
        if (shouldApplyDynamicFloor(jumpHeightPer, floorRevenue)) {
            applyDynamicFloor(jumpHeightPer, floorRevenue);
        } else {
            // The app-open object is reused across loads, so an earlier "jC7Fp" value is
            // overwritten with null here.
            mAppOpenAd.setExtraParameter("jC7Fp", null);
        }
        mAppOpenAd.loadAd();
    }

    /**
     * 应用动态底价
     */
    private void applyDynamicFloor(double secondECPM, double adFloorPrice) {
        // Turns off the ad cache for this ad id, computes the floor into the base-class field
        // mDynamicFloorECPM and sends it as a string.
        MaxSdkManager.getInstance().disableAdCache(mIdConfig.getAdId());
        calculateDynamicFloorECPM(secondECPM, adFloorPrice);
        Logger.log(TAG, "Dynamic floorPrice: " + mDynamicFloorECPM);
        mAppOpenAd.setExtraParameter("jC7Fp", double2String(mDynamicFloorECPM));
    }

    /**
     * 初始化应用开屏广告（如果尚未创建）
     */
    private void initializeAppOpenAdIfNeeded() {
        // Reused across loads until destroyAd clears it.
        if (mAppOpenAd != null) return;
        mAppOpenAd = new MaxAppOpenAd(getAdUnitId());
        // The preset map is applied only at creation; later values go through setExtraParameter.
        applyPreSetParameters(mAppOpenAd);
        mAppOpenAd.setListener(mMaxAdListener);
        // With fallback enabled in the config, the SDK is told to disable its automatic retries.
        if (mIdConfig.isFallbackEnabled()){
            //禁用自动重试
            mAppOpenAd.setExtraParameter("disable_auto_retries", "true");
        }
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener listener) {
        this.mAdListener = listener;
        // The ad object must exist before loadMaxAd calls into it, so creation comes first inside
        // the same runnable.
        runOnUiThread(() -> {
            initializeAppOpenAdIfNeeded();
            onOxAdRequest();
            loadMaxAd();
        });
    }

    @Override
    public void showAd(String sceneKey) {
        // Uses the activity supplied by the base class.
        showAd(getActivity(), sceneKey);
    }

    @Override
    public void showAd(Activity activity, String sceneKey) {
        // The show step runs through the base class's delayed-show helper.
        showAdWithDelay(activity, () -> {
            // Event params are marked shown and tagged with the scene key before showing, whether
            // or not the ad turns out to be ready.
            getAdEventParams().markShown();
            getOxPlacementParams().setExtraInfo(sceneKey);
            // If the ad is missing or not ready, nothing is shown and no failure is reported here.
            if (mAppOpenAd != null && mAppOpenAd.isReady()) {
                // The revenue listener is attached at show time, so revenue is tracked with this
                // ad's event params.
                mAppOpenAd.setRevenueListener(ad -> {
                    AdEvents.trackMaxAdRevenue(ad, getAdEventParams());
                });
                mAppOpenAd.showAd(sceneKey);
            }
        });
    }

    @Override
    public void destroyAd() {
        runOnUiThread(() -> {
            // Destroying and clearing the object makes the next load create a fresh one.
            if (mAppOpenAd != null) {
                mAppOpenAd.destroy();
                mAppOpenAd = null;
            }
            mMaxAd = null;
        });
    }

    @Override
    public boolean isReady() {
        // Reads readiness from the SDK object, so it turns false once destroyAd has run.
        return mAppOpenAd != null && mAppOpenAd.isReady();
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Calls before the first load or after destroyAd are dropped, because nothing stores the
        // value.
        runOnUiThread(() -> {
            if (mAppOpenAd != null) {
                mAppOpenAd.setExtraParameter(key, value);
            }
        });
    }

    /**
     * Posted to the UI thread whatever thread the SDK callback ran on.
     */
    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    /**
     * 通知广告加载失败
     * @param errorMessage 错误信息
     */
    private void notifyAdLoadFailed(String errorMessage) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, errorMessage);
            }
        });
    }

    public void applyPreSetParameters(@NonNull final MaxAppOpenAd adApp) {
        // An empty map leaves the ad untouched.
        if (mMaxExtraParameterMap.isEmpty()) return;
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            adApp.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Max应用开屏广告监听器
     */
    private final MaxAdListener mMaxAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(@NonNull final MaxAd ad) {
            Logger.log(TAG, "Request OxMaxOpenAdsAd onAdLoaded, " + getAdUnitId());
            mMaxAd = ad;
            // Waterfall and revenue data are recorded before the caller's listener is notified.
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdLoadFailed(@NonNull final String adUnitId, final MaxError error) {
            Logger.log(TAG, "Request OxMaxOpenAdsAd onAdLoadFailed " + error.getMessage() + adUnitId);
            // Stored before onOxAdLoadFail runs, because that method reads the waterfall name from
            // it.
            mMaxError = error;
            onOxAdLoadFail(error.getMessage());
            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull final MaxAd ad) {
            // Marked shown again on the SDK's display callback, as well as in showAd.
            getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdDisplayFailed(@NonNull final MaxAd ad, @NonNull final MaxError error) {
            // The SDK's failure message is stored as the show-fail reason before logging, and its
            // code and message are passed to the internal listener.
            getAdEventParams().setShowFailReason(error.getMessage());
            AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdClicked(@NonNull final MaxAd ad) {
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onAdHidden(@NonNull final MaxAd ad) {
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }
    };

    @Override
    public void onOxAdLoadFail(String errorMsg) {
        // The waterfall name is attached only when the error carries waterfall info; base-class
        // handling runs either way.
        if (mMaxError != null && mMaxError.getWaterfall() != null) {
            MaxAdWaterfallInfo waterfallInfo = mMaxError.getWaterfall();
            Logger.log("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
            getAdEventParams().setWaterfallName(waterfallInfo.getName());
        }
        super.onOxAdLoadFail(errorMsg);
    }

    @Override
    public void onOxAdLoaded() {
        // Without a stored ad there is nothing to record, and the base callback is skipped too.
        if (mMaxAd == null) return;
        MaxAdWaterfallInfo mWaterfallInfo  = mMaxAd.getWaterfall();
        String waterfallName = mWaterfallInfo != null ? mWaterfallInfo.getName() : null;
        Logger.log(TAG, "Request OxMaxOpenAdsAd onAdLoaded, waterfallName == " + waterfallName);
        // Attempts are the number of network responses, for example 2 responses gives 2. Without
        // waterfall info both values are -1.
        int attemptNumber = mWaterfallInfo != null ? mWaterfallInfo.getNetworkResponses().size() : -1;
        long latencyMillis = mWaterfallInfo != null ? mWaterfallInfo.getLatencyMillis() : -1;
        getAdEventParams().setMediationInfo(mMaxAd.getSize().toString(),
                mMaxAd.getNetworkName(), waterfallName, attemptNumber, latencyMillis,
                mMaxAd.getCreativeId(), mMaxAd.getRevenue());
        setRevenue(mMaxAd.getRevenue());
        super.onOxAdLoaded();
    }
}
