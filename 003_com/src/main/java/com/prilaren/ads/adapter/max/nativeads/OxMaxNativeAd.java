/*
 * Wraps a MAX native ad loader in the BaseNativeAd lifecycle. loadAdInternal goes to the UI
 * thread, builds one reusable loader if needed, reports the request, sets or clears the dynamic
 * floor parameter and starts the load, with or without a prebuilt view from the ViewBinder. The
 * listener stores the returned MaxAd and view, records mediation and revenue details through
 * onOxAdLoaded, then tells the caller's AdLoadListener on the UI thread. showAd puts the stored
 * view into a container and clears readiness, and destroyAd releases the ad and loader, so the
 * next load builds a fresh loader.
 */
package com.prilaren.ads.adapter.max.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdInstance;
import com.adsdk.core.BaseNativeAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.MaxSdkManager;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.Locale;
import java.util.Map;

public class OxMaxNativeAd extends BaseNativeAd {
    private static final String TAG = "OxMaxNativeAd";
    /**
     * Optional; in this class only clicks are forwarded to it.
     */
    private final AdEventListener mInternalAdListener;
    private MaxError mMaxError;
    private MaxAd mMaxAd;
    private MaxNativeAdLoader mMaxNativeAdLoader;
    /**
     * Set by the load callback and needed by showAd and hidAd; it is null before the first load
     * and after destroyAd.
     */
    private View mNativeAdView;
    /**
     * When null, the loader is asked to load without a view; when set, a MaxNativeAdView is built
     * from it for each load.
     */
    protected ViewBinder mViewBinder;
    /**
     * Volatile because it is written by loadAdInternal, showAd, destroyAd and the SDK callback,
     * and read by isReady from any thread.
     */
    private volatile boolean mIsReady;

    public OxMaxNativeAd(@NonNull AdInstance adInstance, @NonNull IdConfig idConfig, @NonNull Context context,
                         @Nullable AdEventListener internalAdListener) {
        super(adInstance, idConfig, context);
        mInternalAdListener = internalAdListener;
    }

    public void setViewBinder(ViewBinder binder) {
        this.mViewBinder = binder;
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener listener) {
        this.mAdListener = listener;
        // Cleared on the calling thread before the work is posted, so isReady reports false while
        // a request is pending.
        mIsReady = false;
        // The loader must exist before loadMaxAd calls into it, so initialization comes first
        // inside the same runnable.
        runOnUiThread(() -> {
            initializeAdLoaderIfNeeded();
            onOxAdRequest();
            loadMaxAd();
        });
    }

    @Override
    public void showAd(String adUnitId) {

    }

    @Override
    public void showAd(ViewGroup viewGroup, String sceneKey) {
        Logger.log(TAG, "showAd start");
        // Does nothing if the container is rejected or no view has loaded yet.
        if (!isContainerValid(viewGroup) || mNativeAdView == null) return;
        mIsReady = false;
        showNativeAdToContainer(mNativeAdView, viewGroup, sceneKey);
        Logger.log(TAG, "showAd end");
    }

    @Override
    public void destroyAd() {
        // Cleared at once, before the posted teardown runs, so isReady turns false without waiting
        // for the UI thread.
        mIsReady = false;
        runOnUiThread(() -> {
            // 安全销毁逻辑
            if (mMaxNativeAdLoader != null && mMaxAd != null) {
                try {
                    mMaxNativeAdLoader.destroy(mMaxAd);  // ✅ 使用MaxNativeAdLoader销毁
                } catch (Exception e) {
                    Logger.log(TAG, "MaxNativeAdHelper destroyAd error: " + e.getMessage());
                }
            }
            mMaxNativeAdLoader = null;
            mMaxAd = null;
            mNativeAdView = null;
        });
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * 加载Max广告
     */
    private void loadMaxAd() {
        // The config's dynamic factor and the placement's price decide whether a dynamic floor is
        // sent.
        double jumpHeightPer = mIdConfig.getDynamic();
        double floorRevenue = getOxPlacementParams().getPrice();
        Logger.log(TAG, String.format(Locale.ENGLISH, "Request OxMaxNativeAd %s, FloorRevenue: %s, " +
                        "JumpHeightPer: %s", mIdConfig.getAdId(), floorRevenue,
                jumpHeightPer));
        if (shouldApplyDynamicFloor(jumpHeightPer, floorRevenue)) {
            applyDynamicFloor(jumpHeightPer, floorRevenue);
        } else {
            // The loader is reused across loads, so the "jC7Fp" value from an earlier
            // dynamic-floor load is overwritten with null here.
            mMaxNativeAdLoader.setExtraParameter("jC7Fp", null);
        }
        // Without a binder the loader is asked to load without a view; otherwise the view built
        // from the binder is passed in.
        if (mViewBinder == null) {
            mMaxNativeAdLoader.loadAd();
        } else {
            MaxNativeAdView nativeAdView = createNativeAdView();
            mMaxNativeAdLoader.loadAd(nativeAdView);
        }
    }

    /**
     * 应用动态底价
     */
    private void applyDynamicFloor(double secondECPM, double adFloorPrice) {
        // Turns off the ad cache for this ad id, then computes the floor into the base-class field
        // mDynamicFloorECPM and passes it to the loader as a string under "jC7Fp".
        MaxSdkManager.getInstance().disableAdCache(mIdConfig.getAdId());
        calculateDynamicFloorECPM(secondECPM, adFloorPrice);
        Logger.log(TAG, "Dynamic floorPrice: " + mDynamicFloorECPM);
        mMaxNativeAdLoader.setExtraParameter("jC7Fp", double2String(mDynamicFloorECPM));
    }

    /**
     * 初始化广告加载器（如果尚未创建）
     */
    private void initializeAdLoaderIfNeeded() {
        // Only one loader per instance, so listeners and preset parameters are attached once.
        if (mMaxNativeAdLoader != null) return;

        mMaxNativeAdLoader = new MaxNativeAdLoader(getAdUnitId());
        // The preset map is applied only here, at creation; later values have to go through
        // setExtraParameter.
        applyPreSetParameters(mMaxNativeAdLoader);
        mMaxNativeAdLoader.setNativeAdListener(mMaxNativeAdListener);
        // Every paid event from this loader is reported with this ad's event params.
        mMaxNativeAdLoader.setRevenueListener(ad -> {
            AdEvents.trackMaxAdRevenue(ad, getAdEventParams());
        });

        String placement = getPlacement();
        // A null or empty placement is skipped.
        if (!TextUtils.isEmpty(placement)) {
            mMaxNativeAdLoader.setPlacement(placement);
        }
    }

    /**
     * 创建原生广告视图
     */
    private MaxNativeAdView createNativeAdView() {
        // loadMaxAd only calls this when a binder is set.
        if (mViewBinder == null) {
            return null;
        }
        // Copies each view id from the ViewBinder onto the MAX binder; the view is built with the
        // SDK manager's context, not the context given to this ad.
        MaxNativeAdViewBinder viewBinder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .build();
        return new MaxNativeAdView(viewBinder, OxAdSdkManager.getInstance().getContext());
    }

    /**
     * Max广告监听器
     */
    private final MaxNativeAdListener mMaxNativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, @NonNull final MaxAd ad) {
            Logger.log(TAG, "Request OxMaxNativeAd onAdLoaded, " + getAdUnitId());
            mMaxAd = ad;
            mNativeAdView = nativeAdView;
            // Ready only when a view came back, because showAd needs mNativeAdView.
            mIsReady = nativeAdView != null;
            // Mediation info and revenue are recorded before the caller's listener hears of the
            // load.
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onNativeAdLoadFailed(@NonNull final String adUnitId, @NonNull final MaxError error) {
            Logger.log(TAG, "Request OxMaxNativeAd onAdLoadFailed " + error.getMessage() + adUnitId);
            // Stored before onOxAdLoadFail runs, because that method reads the waterfall name from
            // it.
            mMaxError = error;
            mIsReady = false;
            onOxAdLoadFail(error.getMessage());
            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onNativeAdClicked(@NonNull final MaxAd ad) {
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }
    };

    /**
     * 通知广告加载成功
     */
    private void notifyAdLoaded() {
        // Posted to the UI thread whatever thread the SDK callback ran on.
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

    /**
     * 应用预设参数
     * @param loader 广告加载器
     */
    public void applyPreSetParameters(@NonNull final MaxNativeAdLoader loader) {
        // An empty map leaves the loader untouched.
        if (mMaxExtraParameterMap.isEmpty()) return;
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            loader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 广告加载失败回调
     * @param errorMsg 错误信息
     */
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

    /**
     * 广告加载成功回调
     */
    @Override
    public void onOxAdLoaded() {
        // Without a stored ad there is nothing to record, and the base callback is skipped too.
        if (mMaxAd == null) return;
        MaxAdWaterfallInfo mWaterfallInfo  = mMaxAd.getWaterfall();
        String waterfallName = mWaterfallInfo != null ? mWaterfallInfo.getName() : null;
        Logger.log(TAG, "Request OxMaxNativeAd onAdLoaded, waterfallName == " + waterfallName);
        // Attempts are the number of network responses in the waterfall, for example 3 responses
        // gives 3. Without waterfall info both values are -1.
        int attemptNumber = mWaterfallInfo != null ? mWaterfallInfo.getNetworkResponses().size() : -1;
        long latencyMillis = mWaterfallInfo != null ? mWaterfallInfo.getLatencyMillis() : -1;
        getAdEventParams().setMediationInfo(mMaxAd.getSize().toString(),
                mMaxAd.getNetworkName(), waterfallName, attemptNumber, latencyMillis,
                mMaxAd.getCreativeId(), mMaxAd.getRevenue());
        // The loaded ad's revenue is set before the base class handles the load.
        setRevenue(mMaxAd.getRevenue());
        super.onOxAdLoaded();
    }

    /**
     * 隐藏广告
     */
    @Override
    public void hidAd() {
        // Only hides the view; it stays stored and attached.
        runOnUiThread(() -> {
            if (mNativeAdView != null) {
                mNativeAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 设置额外参数
     */
    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Calls before the first load or after destroyAd are dropped, because nothing stores the
        // value.
        runOnUiThread(() -> {
            if (mMaxNativeAdLoader != null) {
                mMaxNativeAdLoader.setExtraParameter(key, value);
            }
        });
    }
}
