/*
 * Wraps an AppLovin MAX banner view in the shared BannerAd lifecycle, so one banner can be loaded,
 * shown in a container, refreshed and destroyed. loadAdInternal builds the MaxAdView once on the
 * UI thread. It then either asks APS for a bid first, with startLoad called from the APS callback,
 * or calls startLoad directly. The MAX listener caches the loaded MaxAd or the MaxError before the
 * onOxAdLoaded or onOxAdLoadFail overrides read it. It then reports to the load listener and to
 * the optional internal event listener. The mAdaptive and mAutoRefresh flags are read at view
 * creation, load and show time, so setters only take effect from the next such step.
 */
package com.prilaren.ads.adapter.max.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.AdViewInspector;
import com.adsdk.core.BannerAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

/**
 * Max Banner 广告适配器实现
 * 封装 Max SDK 的 Banner 广告逻辑
 */
public class OxMaxBannerAd extends BannerAd {
    private static final String TAG = "OxMaxBannerAd";
    private static final String ADAPTIVE_BANNER_KEY = "adaptive_banner";
    /**
     * Set to "true" right before stopping refresh, so MAX is allowed to pause the running refresh
     * cycle at once.
     */
    private static final String ALLOW_PAUSE_AUTO_REFRESH_KEY = "allow_pause_auto_refresh_immediately";

    //广告实例
    @Nullable
    private MaxAdView mAdView;
    /**
     * Optional receiver of impression, click, close and load events, fixed at construction; every
     * use is null-checked.
     */
    @Nullable
    private final AdEventListener mInternalAdListener;
    @Nullable
    private MaxAd mMaxAd; // 用于缓存 MaxAd 对象，供 onOxAdLoaded 使用
    @Nullable
    private MaxError mMaxError;  // 用于缓存 加载失败时的对象
    protected boolean mAdaptive;
    /**
     * Volatile because isReady may be polled from a different thread than the UI-thread callbacks
     * that write it.
     */
    private volatile boolean mIsReady;
    /**
     * Read by startLoad and showAd; hidAd stops refresh without clearing it, so a later showAd can
     * resume refresh.
     */
    private boolean mAutoRefresh;

    //聚合请求APS公用回调
    private final ApsAdCallback mApsAdCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(@NonNull Object adObject) {
            Logger.info(TAG, "Request MaxBannerAd Aps onSuccess");
            getAdEventParams().setApsResult("Success", null);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            // The view may have been destroyed while the APS request was pending; in that case the
            // bid is dropped and no MAX load is started.
            if (mAdView != null) {
                mAdView.setLocalExtraParameter("amazon_ad_response", adObject);
                startLoad();
            }
        }

        @Override
        public void onFailure(Object adObject) {
            Logger.info(TAG, "Request MaxBannerAd Aps onFailure");
            // The APS error object may be null, so a fixed message is logged instead; MAX is still
            // loaded without the bid.
            String apsErrorMessage = null;
            if (adObject != null) {
                apsErrorMessage = adObject.toString();
            } else {
                apsErrorMessage = "Aps Error Is Null";
            }
            getAdEventParams().setApsResult("Failed", apsErrorMessage);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());
            if (mAdView != null) {
                mAdView.setLocalExtraParameter("amazon_ad_error", adObject);
                startLoad();
            }
        }
    };

    //聚合请求listener回调
    private final MaxAdViewAdListener mMaxAdViewAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(@NonNull MaxAd ad) {

        }

        @Override
        public void onAdCollapsed(@NonNull MaxAd ad) {

        }

        @Override
        public void onAdLoaded(@NonNull MaxAd ad) {
            Logger.info(TAG, "Request MaxBannerAd onAdLoaded, " + getAdUnitId());
            //成功回调，Banner广告加载成功时，填充给OxAd 对象
            mMaxAd = ad;
            // The MaxAd is cached before onOxAdLoaded runs, because that override returns early
            // without it.
            mIsReady = true;

            //回调给OxAd
            onOxAdLoaded();
            // Load listeners are notified only after the mediation info and revenue have been
            // recorded by onOxAdLoaded.
            notifyAdLoaded();
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, MaxError error) {
            Logger.info(TAG, "Request MaxBannerAd onAdLoadFailed " + error.getMessage() + adUnitId);
            //失败回调，Banner广告加载失败时回调
            mIsReady = false;
            // Stored before onOxAdLoadFail, which reads this field to record the waterfall name.
            mMaxError = error;

            //回调给OxAd
            onOxAdLoadFail(error.getMessage());
            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd ad) {
            // Marks the impression on the shared event params before it is logged, so the adapter
            // impression event carries the shown state.
            getAdEventParams().markShown();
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
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onAdHidden(@NonNull MaxAd ad) {
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }
    };

    /**
     * No view is created here; the MaxAdView is built lazily on the first loadAdInternal.
     */
    public OxMaxBannerAd(AdInstance adInstance, IdConfig idIdConfig, Context context, @Nullable AdEventListener adEventListener) {
        super(adInstance, idIdConfig, context);
        mInternalAdListener = adEventListener;
    }

    /**
     * 初始化广告视图（如果需要）
     */
    private void initializeAdViewIfNeeded() {
        // Keeps a single view per instance across reloads; after destroyAd sets it to null, the
        // next load builds a fresh one.
        if (mAdView != null) {
            return;
        }

        // The MaxAdView is bound to the ad unit from its first creation, so unit changes need
        // destroyAd first.
        mAdView = new MaxAdView(getAdUnitId());

        //设置预设的额外参数
        applyPreSetParameters(mAdView);

        // Listener and revenue callback are attached before any loadAd call, so no event from the
        // first request is missed.
        mAdView.setListener(mMaxAdViewAdListener);
        // 4. 设置收益监听
        mAdView.setRevenueListener(ad -> {
            //广告平台收取到收益的时候回调
            AdEvents.trackMaxAdRevenue(ad, getAdEventParams());
        });

        // 5. 配置布局参数
        setupAdViewLayout();

        // 6. 设置广告模式
        mAdView.setExtraParameter(ADAPTIVE_BANNER_KEY, String.valueOf(mAdaptive));

        // 7. 设置展示位置标识
        String placementId = getPlacement();
        // A placement is set only when one is configured; an empty or null value leaves the MAX
        // placement unset.
        if (!TextUtils.isEmpty(placementId)) {
            mAdView.setPlacement(placementId);
        }

        // Attached with the SDK debug flag, so the inspector can see the view when debugging is
        // on.
        AdViewInspector.getInstance().attach(mAdView, OxAdSdkManager.getInstance().isDebugEnabled());
    }

    /**
     * 配置广告视图布局参数
     */
    private void setupAdViewLayout() {
        // Despite its name, this variable holds the adaptive banner height in dp. For example, 50
        // dp on a density 2.0 screen becomes 100 px, while the width always fills the parent.
        int widthDp = MaxAdFormat.BANNER.getAdaptiveSize(OxAdSdkManager.getInstance().getContext()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(OxAdSdkManager.getInstance().getContext(), widthDp);
        mAdView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
        ));
    }

    /**
     * APS is used only when the config has a MAX APS id and the APS manager allows it for banners.
     */
    private boolean shouldLoadApsAd() {
        //需要加载aps Banner广告，就是需要配置max下apsid
        return OxApsAdManager.getInstance().shouldLoadApsBanner(mIdConfig.getMaxApsId());
    }

    private void loadApsAd() {
        Logger.info(TAG, "Request MaxBannerAd Aps " + mIdConfig.getAdId());
        // With APS enabled, the APS start time is taken at the APS request, so the APS finish
        // event measures from here.
        getAdEventParams().setApsStartTime(System.currentTimeMillis());
        // The APS start time is stamped before this request event, so the finish event logged in
        // the APS callback measures the whole bid round trip.
        AdEvents.logApsRequest(getOxPlacementParams(), getAdEventParams());
        OxApsAdManager.getInstance().loadApsBannerAd(OxAdSdkManager.getInstance().getContext(), mApsAdCallback, mIdConfig.getMaxApsId());
    }

    /**
     * 真正的开始开始加载广告
     */
    private void startLoad() {
        // When auto refresh is off, refresh is stopped before the request so MAX loads only this
        // one ad.
        if (!mAutoRefresh) {
            //配置为不自动刷新，那就停止，等回调回来再说
            internalStopAutoRefresh();
        }
        // Records the request on the base class right before the MAX call, after any APS step has
        // finished.
        onOxAdRequest();
        //开始加载广告
        mAdView.loadAd();
    }

    /**
     * 通知广告加载成功
     */
    private void notifyAdLoaded() {
        // Both listeners are called on the UI thread. The load listener gets this adapter, and the
        // internal listener gets the event params.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(getAdEventParams());
            }
        });
    }

    /**
     * 通知广告加载失败
     */
    private void notifyAdLoadFailed(String errorMessage) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, errorMessage);
            }
            if (mInternalAdListener != null) {
                // MAX error codes are not passed here; the internal listener always receives -1
                // with the message.
                mInternalAdListener.onAdLoadFailed(getAdEventParams(), -1, errorMessage);
            }
        });
    }

    private void internalStopAutoRefresh() {
        if (mAdView == null) {
            return;
        }
        // The view is checked again inside the posted task, because destroyAd may null it before
        // the task runs.
        runOnUiThread(() -> {
            if (mAdView == null) {
                return;
            }
            mAdView.setExtraParameter(ALLOW_PAUSE_AUTO_REFRESH_KEY, "true");
            mAdView.stopAutoRefresh();
        });
    }

    /**
     * Only read when the view is first created, so call before the first load or after destroyAd.
     */
    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        mAutoRefresh = autoRefresh;
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener listener) {
        // The listener is stored before the UI-thread work, so the notify methods report to the
        // caller of the latest load.
        mAdListener = listener;

        runOnUiThread(() -> {
            // 初始化广告视图（如果需要）
            initializeAdViewIfNeeded();

            // Either branch ends in startLoad; with APS this happens later, from mApsAdCallback.
            if (shouldLoadApsAd()) {
                // 检查是否需要加载 APS 广告
                loadApsAd();
            } else {
                // 开始加载广告
                startLoad();
            }
        });
    }

    @Override
    public void showAd(String type) {
        // Banners need a container, so this overload only logs and shows nothing.
        Logger.debug(TAG, "Banner广告需要指定容器，请使用showAd(ViewGroup, String)方法");
    }

    /**
     * 显示广告，指定容器
     *
     * @param container 广告容器
     */
    @Override
    public void showAd(ViewGroup container, String adType) {
        // Nothing is shown if the container check fails or no view has been loaded yet.
        if (!isContainerValid(container)) {
            return;
        }

        if (mAdView == null) {
            return;
        }

        // Refresh is resumed only when enabled, which also undoes a stop made by hidAd or
        // startLoad.
        if(mAutoRefresh) {
            mAdView.startAutoRefresh();
        }

        showAdToContainer(mAdView, container, adType);
    }

    @Override
    public void destroyAd() {
        // Runs on the UI thread, which MaxAdView destruction needs; afterwards isReady is false
        // and the other calls do nothing until the next load.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }
            // 清理 MaxAd 对象和重置状态
            mMaxAd = null;
            mIsReady = false;
        });
    }

    @Override
    public boolean isReady() {
        // Both checks are needed: the flag alone could stay true briefly before the posted destroy
        // clears it.
        return mIsReady && mAdView != null;
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Parameters are applied only to an existing view and are not kept, so values set before
        // the first load never reach MAX.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.setExtraParameter(key, value);
            }
        });
    }

    public void applyPreSetParameters(@NonNull MaxAdView adView) {
        // Preset entries are applied before the adaptive flag is set, so an adaptive_banner entry
        // in the map is replaced by mAdaptive.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    //重写此方法，以匹配 maxError 错误的结构。
    @Override
    public void onOxAdLoadFail(String errorMessage) {

        //max平台加载失败错误信息
        if (mMaxError != null) {
            // The waterfall can be missing from the error; then no waterfall name is recorded.
            MaxAdWaterfallInfo waterfallInfo = mMaxError.getWaterfall();
            if (waterfallInfo != null) {
                Logger.info("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
                // When a waterfall is present, its name is stored as the waterfall name; super
                // receives the error message.
                getAdEventParams().setWaterfallName(waterfallInfo.getName());
            }
        }
        // Super is always called, with or without a cached MaxError.
        super.onOxAdLoadFail(errorMessage);
    }

    //重写此方法，以匹配 maxAd 的结构。
    @Override
    public void onOxAdLoaded() {
        // Without a cached MaxAd, neither mediation info nor super's load handling runs.
        if (mMaxAd == null) {
            return;
        }

        MaxAdWaterfallInfo waterfallInfo = mMaxAd.getWaterfall();
        String waterfallName = null;
        if (waterfallInfo != null) {
            waterfallName = waterfallInfo.getName();
        }
        Logger.info(TAG, "Request MaxBannerAd onAdLoaded, waterfallName == " + waterfallName);
        // Response count and latency are -1 when MAX gives no waterfall, which keeps them apart
        // from a real zero.
        getAdEventParams().setMediationInfo(
                mMaxAd.getSize().toString(),
                mMaxAd.getNetworkName(),
                waterfallName,
                waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                mMaxAd.getCreativeId(),
                mMaxAd.getRevenue()
        );

        //设置预估收益
        setRevenue(mMaxAd.getRevenue());
        // Called after setRevenue, so the base class sees the revenue of this ad.
        super.onOxAdLoaded();
    }

    @Override
    public void hidAd() {
        if (mAdView == null) {
            return;
        }
        runOnUiThread(() -> {
            if (mAdView == null) {
                return;
            }
            // Hiding also stops refresh but leaves mAutoRefresh set, so a hidden banner is not
            // refreshed in the background.
            mAdView.setVisibility(View.GONE);
            internalStopAutoRefresh();
        });
    }

    @Override
    public void stopAutoRefresh() {
        // Clearing the flag makes the stop last through later loads and shows, unlike the internal
        // stop.
        mAutoRefresh = false;
        internalStopAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        // The flag is set before the posted start, so a load started meanwhile also keeps refresh
        // on.
        mAutoRefresh = true;
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.startAutoRefresh();
            }
        });
    }

}
