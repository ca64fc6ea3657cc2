/*
 * Loads a MAX native ad into a view built from a fixed layout binding and shows it full-screen
 * through OxNativeInterstitialActivity. loadAdInternal runs on the UI thread: it creates the
 * loader once, replays stored extra parameters, sets or clears the dynamic floor, then loads into
 * a fresh MaxNativeAdView. The listener callbacks store the ad and view, record mediation data and
 * notify the load listener on the UI thread. showAd passes this object and the loaded view to the
 * activity's static setters before starting it. The activity calls notifyAdClosed when it is
 * destroyed, which drops the view so isReady is false until the next load.
 */
package com.prilaren.ads.adapter.max.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.IdConfig;
import com.adsdk.core.AbstractOxAd;
import com.adsdk.core.AdEvents;
import com.adsdk.core.MaxSdkManager;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdInstance;
import com.adsdk.core.AbstractAd.AdLoadListener;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.prilaren.core.R;

import java.util.Locale;
import java.util.Map;

/**
 * 基于 MAX 原生广告的插页广告，通过 {@link OxNativeInterstitialActivity} 全屏展示。
 */
public class OxMaxNativeInterstitialAd extends AbstractOxAd {
    private static final String TAG = "OxMaxNativeInterstitialAd";
    /**
     * SINGLE_TOP keeps a repeated launch from stacking a second copy of the activity while one is
     * already on top.
     */
    private static final int ACTIVITY_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    /**
     * May be null; every use below is guarded.
     */
    @Nullable
    private final AdEventListener mInternalAdListener;

    /**
     * Built once in the constructor from a fixed layout, so it is set for the object's whole life.
     */
    private final ViewBinder mViewBinder;
    private MaxNativeAdLoader mMaxNativeAdLoader;
    /**
     * Holds the same ad as mMaxAd after a load. This field drives isReady and destroy, while
     * mMaxAd feeds the mediation data in onOxAdLoaded.
     */
    private MaxAd mNativeAd;
    private View mNativeAdView;
    private MaxAd mMaxAd;
    /**
     * Last load error, kept so onOxAdLoadFail can read its waterfall name after the SDK callback
     * stores it.
     */
    private MaxError mMaxError;

    public OxMaxNativeInterstitialAd(AdInstance adInstance, IdConfig idConfig, Context context, @Nullable AdEventListener listener) {
        super(adInstance, idConfig, context);
        this.mInternalAdListener = listener;
        this.mViewBinder = createViewBinder();
    }


    ///////////////////////////////////////////////////////////////////////////
    // 构建方法
    ///////////////////////////////////////////////////////////////////////////
    private ViewBinder createViewBinder() {
        return new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_interstitial_applovin)
                .setMediaId(R.id.flMedia)
                .setIconId(R.id.ivIcon)
                .setTitleId(R.id.tvTitle)
                .setBodyId(R.id.tvDesc)
                .setActionId(R.id.btnCreative)
                .setOptionViewId(R.id.rlLogo)
                .setAdvertiserId(R.id.tvAdvertiser)
                .build();
    }

    /**
     * 应用动态地板价逻辑
     */
    private void applyDynamicFloor(double jumpHeightPer, double floor) {
        // Turns off the ad cache for this ad id and lets the base class compute mDynamicFloorECPM.
        // The result is passed to the loader as a string under the "jC7Fp" key.
        MaxSdkManager.getInstance().disableAdCache(mIdConfig.getAdId());
        calculateDynamicFloorECPM(jumpHeightPer, floor);
        Logger.d(TAG, "Dynamic floorPrice: " + mDynamicFloorECPM);
        mMaxNativeAdLoader.setExtraParameter("jC7Fp", double2String(mDynamicFloorECPM));
    }


    /**
     * 初始化原生广告加载器
     */
    private void initializeNativeAdLoaderIfNeeded() {
        // The loader is created once and reused, so listeners and the placement are attached only
        // on the first load. After destroyAd nulls it, the next load builds a new one.
        if (this.mMaxNativeAdLoader != null) {
            return;
        }
        mMaxNativeAdLoader = new MaxNativeAdLoader(getAdUnitId());
        // Replays parameters that setExtraParameter stored before any loader existed.
        applyPreSetParameters(mMaxNativeAdLoader);
        mMaxNativeAdLoader.setNativeAdListener(this.mMaxNativeAdListener);
        mMaxNativeAdLoader.setRevenueListener(ad -> AdEvents.trackMaxAdRevenue(ad, getAdEventParams()));
        String placement = getPlacement();
        if (!TextUtils.isEmpty(placement)) {
            mMaxNativeAdLoader.setPlacement(placement);
        }
    }

    // 原生广告监听
    private final MaxNativeAdListener mMaxNativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, @NonNull MaxAd maxAd) {
            super.onNativeAdLoaded(nativeAdView, maxAd);

            // 清理上一个ad
            cleanupPreviousNativeAd();

            // Must be set before onOxAdLoaded, which returns early while mMaxAd is null.
            mMaxAd = maxAd;
            mNativeAd = maxAd;

            // 设置新的ad view
            setupNativeAdView(nativeAdView);

            Logger.d(TAG, "Request onAdLoaded");
            // Mediation data and revenue are recorded before the load listener is told, so the
            // listener sees filled event params.
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onNativeAdLoadFailed(@NonNull String placement, @NonNull MaxError error) {
            super.onNativeAdLoadFailed(placement, error);
            String errorMsg = error.getMessage();
            Logger.d(TAG, "Request onAdLoadFailed " + errorMsg + placement);
            // Stored before onOxAdLoadFail, which reads it for the waterfall name.
            mMaxError = error;
            onOxAdLoadFail(errorMsg);
            notifyAdLoadFailed(errorMsg);
        }

        @Override
        public void onNativeAdClicked(@NonNull MaxAd maxAd) {
            super.onNativeAdClicked(maxAd);
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }
    };

    private MaxNativeAdView createNativeAdView() {
        if (mViewBinder == null) {
            return null;
        }
        // 构建Max原生广告视图绑定器
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .build();
        // Uses the context held by OxAdSdkManager because the view is built at load time, before
        // any showing activity exists.
        return new MaxNativeAdView(binder, OxAdSdkManager.getInstance().getContext());
    }

    /**
     * 清理上一个原生广告资源
     */
    private void cleanupPreviousNativeAd() {
        // Exceptions are logged and swallowed, so a failed destroy never blocks installing the new
        // ad or finishing destroyAd.
        if (mMaxNativeAdLoader != null && mNativeAd != null) {
            try {
                mMaxNativeAdLoader.destroy(mNativeAd);
            } catch (Exception e) {
                Logger.d(TAG, "Failed to destroy previous native ad: " + e.getMessage());
            }
        }
    }

    /**
     * 设置新的原生广告视图
     */
    private void setupNativeAdView(MaxNativeAdView nativeAdView) {
        if (nativeAdView == null) return;

        // 设置布局参数
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The activity later adds the view with its own MATCH_PARENT params, which replace these.
        nativeAdView.setLayoutParams(layoutParams);
        // 更新视图
        mNativeAdView = nativeAdView;
    }

    /**
     * 通知广告加载成功
     */
    private void notifyAdLoaded() {
        // mAdListener is read when the posted task runs, not when it is posted, so a listener set
        // by a later loadAdInternal receives the result.
        runOnUiThread(() -> {
            AdLoadListener listener = this.mAdListener;   // 局部副本
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    /**
     * 通知广告加载失败
     */
    private void notifyAdLoadFailed(String error) {
        runOnUiThread(() -> {
            AdLoadListener listener = this.mAdListener;   // 局部副本
            if (listener != null) {
                listener.onAdLoadFailed(this, error);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // 广告展示
    ///////////////////////////////////////////////////////////////////////////
    private void showWithActivity(Activity activity) {
        try {
            // A null or finishing activity returns silently: nothing is marked shown and no
            // show-failed event is sent.
            if (activity == null || activity.isFinishing()) return;
            // Marked before startActivity, so an ad whose launch throws is both marked shown and
            // reported through handleShowAdFailed.
            getAdEventParams().markShown();
            Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
            intent.addFlags(ACTIVITY_FLAGS);
            // Both static setters must run before startActivity, because the activity's onCreate
            // reads them.
            OxNativeInterstitialActivity.setAd(this);
            OxNativeInterstitialActivity.setNativeAdView(this.mNativeAdView);
            activity.startActivity(intent);
        } catch (Throwable throwable) {
            Logger.error(TAG, "Failed to show native interstitial ad: " + throwable.getMessage());
            handleShowAdFailed(throwable.getMessage());
        }
    }

    private void handleShowAdFailed(String errorMessage) {
        getAdEventParams().setShowFailReason(errorMessage);
        AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdShowFailed(getAdEventParams(), -1, errorMessage);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 公开方法接口
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void loadAdInternal(AdLoadListener listener) {
        // Stored before the UI-thread task is posted, so the notify methods find it whenever the
        // SDK calls back.
        this.mAdListener = listener;
        runOnUiThread(() -> {
            initializeNativeAdLoaderIfNeeded();
            onOxAdRequest();

            // 设置动态地板价
            double jumpHeightPer = mIdConfig.getDynamic();
            double floor = getOxPlacementParams().getPrice();
            Logger.d(TAG, String.format(Locale.ENGLISH, "Request OxMaxNativeInterstitialAd %s, FloorRevenue: %s, JumpHeightPer: %s", mIdConfig.getAdId(), floor, jumpHeightPer));

            // When no floor applies, the key is set to null so a floor from an earlier load does
            // not stay on the reused loader.
            if (shouldApplyDynamicFloor(jumpHeightPer, floor)) {
                applyDynamicFloor(jumpHeightPer, floor);
            } else {
                mMaxNativeAdLoader.setExtraParameter("jC7Fp", null);
            }

            if (mViewBinder == null) {
                // Passing a view lets the SDK render the ad into the bound layout; the loaded view
                // comes back in onNativeAdLoaded.
                mMaxNativeAdLoader.loadAd();
            } else {
                //1. 创建原生广告视图
                MaxNativeAdView nativeAdView = createNativeAdView();
                //2. 开始加载广告
                mMaxNativeAdLoader.loadAd(nativeAdView);
            }

        });
    }

    @Override
    public void showAd(String name) {
        // Shows on the activity returned by the base class's getActivity.
        showAd(getActivity(), name);
    }

    @Override
    public void showAd(Activity activity, String name) {
        getOxPlacementParams().setExtraInfo(name);
        // Impression is reported only after a load, but before the show attempt, so it is sent
        // even if showWithActivity then returns early or fails.
        if (mInternalAdListener != null && mNativeAd != null) {
            mInternalAdListener.onAdImpression(getAdEventParams());
        }
        showWithActivity(activity);
    }

    public void notifyAdClosed() {
        // Called from OxNativeInterstitialActivity.onDestroy; posted so the field change and the
        // events happen on the UI thread.
        runOnUiThread(() -> {
            // The shown ad is used up: not ready, so the reload after close loads a new one.
            mNativeAdView = null;
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        });
    }

    @Override
    public void destroyAd() {
        // Clearing the loader makes the next loadAdInternal build a fresh one; mMaxError is not
        // touched here.
        runOnUiThread(() -> {
            cleanupPreviousNativeAd();
            mMaxNativeAdLoader = null;
            mNativeAd = null;
            mNativeAdView = null;
            mMaxAd = null;
        });
    }

    @Override
    public boolean isReady() {
        // Both are needed: the view is dropped on close and the ad on destroy, and either one
        // makes the ad not ready.
        return this.mNativeAd != null && this.mNativeAdView != null;
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Also kept in the map, so a loader created later gets the value through
        // applyPreSetParameters; a null value is stored and replayed too.
        runOnUiThread(() -> {
            if (mMaxNativeAdLoader != null) {
                mMaxNativeAdLoader.setExtraParameter(key, value);
            }
            mMaxExtraParameterMap.put(key, value);
        });
    }

    public void applyPreSetParameters(@NonNull MaxNativeAdLoader maxNativeAdLoader) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            maxNativeAdLoader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 接口
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onOxAdLoadFail(String error) {
        // Puts the waterfall name into the event params before the base class records the failure.
        if (mMaxError != null) {
            MaxAdWaterfallInfo waterfallInfo = mMaxError.getWaterfall();
            if (waterfallInfo != null) {
                Logger.debug("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
                getAdEventParams().setWaterfallName(waterfallInfo.getName());
            }
        }
        super.onOxAdLoadFail(error);

    }

    @Override
    public void onOxAdLoaded() {
        if (mMaxAd == null) return;
        MaxAdWaterfallInfo waterfallInfo = mMaxAd.getWaterfall();
        String waterfall = waterfallInfo != null ? waterfallInfo.getName() : null;
        Logger.d(TAG, "Request onAdLoaded, waterfallName == " + waterfall);

        // -1 stands for both the response count and the latency when the ad carries no waterfall
        // info.
        int networkResponseSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
        long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

        getAdEventParams().setMediationInfo(mMaxAd.getSize().toString(),
                mMaxAd.getNetworkName(),
                waterfall, networkResponseSize, latencyMillis,
                mMaxAd.getCreativeId(),
                mMaxAd.getRevenue());
        // Revenue goes both into the mediation event params and into the base class through
        // setRevenue.
        setRevenue(mMaxAd.getRevenue());

        super.onOxAdLoaded();
    }
}
