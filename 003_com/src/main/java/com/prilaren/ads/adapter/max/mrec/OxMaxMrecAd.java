/*
 * Wraps an AppLovin MAX MREC view as a container ad. loadAdInternal builds the 300x250 dp view
 * once on the UI thread, optionally waits for an APS bid, and then calls loadAd. The MAX listener
 * stores the loaded ad or the error, fills the event parameters through onOxAdLoaded or
 * onOxAdLoadFail, and reports the result to the stored load listener on the UI thread. Display,
 * click and close events go to the internal event listener. mAutoRefresh decides whether a load
 * stops refresh and whether showing starts it, and destroyAd drops the view and clears readiness.
 */
package com.prilaren.ads.adapter.max.mrec;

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
import com.adsdk.core.ContainerAdBase;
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
 * MAX MREC广告实现类
 */
public class OxMaxMrecAd extends ContainerAdBase {

    private static final String TAG = "OxMaxMrecAd";
    /**
     * Set to "true" on the view just before each stopAutoRefresh call in internalStopAutoRefresh.
     */
    private static final String ALLOW_PAUSE_AUTO_REFRESH_KEY = "allow_pause_auto_refresh_immediately";

    private static final int MREC_WIDTH_DP = 300;
    private static final int MREC_HEIGHT_DP = 250;

    /**
     * Gets impression, show-fail, click and close events; it may be null, so every use is
     * null-checked.
     */
    private final AdEventListener mInternalAdListener;
    private MaxAdView mAdView;
    /**
     * False by default, so unless setAutoRefresh(true) or startAutoRefresh is called, every load
     * stops the view's auto refresh.
     */
    private boolean mAutoRefresh;
    /**
     * Volatile because MAX callbacks write it while isReady may read it from another thread.
     */
    private volatile boolean mIsReady;
    /**
     * Read by onOxAdLoaded; only destroyAd clears it.
     */
    private MaxAd mMaxAd;
    /**
     * Read by onOxAdLoadFail for the waterfall name; nothing here clears it, so it keeps the last
     * failure.
     */
    private MaxError mMaxError;

    public OxMaxMrecAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener adListener) {
        super(adInstance, idConfig, context);
        this.mInternalAdListener = adListener;
    }

    /**
     * 初始化MAX MREC广告视图
     */
    private void initializeAdViewIfNeeded() {
        // This guard makes repeated loads reuse one view and its listeners. Because destroyAd
        // nulls mAdView, the next load builds a fresh view.
        if (mAdView != null) {
            return;
        }

        // Preset extra parameters are applied to the new view before its listener is set and
        // before any load.
        mAdView = new MaxAdView(getAdUnitId(), MaxAdFormat.MREC);

        // 应用预设参数
        applyPreSetParameters(mAdView);

        // 设置广告监听器
        mAdView.setListener(mMaxAdViewAdListener);
        // Each revenue event is tracked with the event parameters as they are when it fires.
        mAdView.setRevenueListener(ad -> AdEvents.trackMaxAdRevenue(ad, getAdEventParams()));

        // 设置MREC固定尺寸300x250dp
        setupAdViewLayout();

        // 设置占位符
        String placement = getPlacement();
        // The placement is passed to MAX only when it is non-empty.
        if (!TextUtils.isEmpty(placement)) {
            mAdView.setPlacement(placement);
        }

        // 应用调试模式
        AdViewInspector.getInstance().inspect(mAdView, OxAdSdkManager.getInstance().isDebugEnabled());
    }

    /**
     * 设置MREC广告视图布局尺寸
     * MREC固定尺寸：300x250dp（需要转换为px）
     */
    private void setupAdViewLayout() {
        // The dp sizes are converted with the SDK context. On a screen with density 2.0, 300x250
        // dp gives 600x500 px.
        int widthPx = AppLovinSdkUtils.dpToPx(OxAdSdkManager.getInstance().getContext(), MREC_WIDTH_DP);
        int heightPx = AppLovinSdkUtils.dpToPx(OxAdSdkManager.getInstance().getContext(), MREC_HEIGHT_DP);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, heightPx);
        mAdView.setLayoutParams(layoutParams);
    }

    
    /**
     * 判断是否需要加载Aps广告
     */
    private boolean shouldLoadApsAd() {
        // Asks the APS manager, keyed by the MAX APS id, whether to bid before the MAX load.
        return OxApsAdManager.getInstance().shouldLoadApsMrec(mIdConfig.getMaxApsId());
    }

    /**
     * Aps加载回调
     */
    private final ApsAdCallback mApsAdCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(@NonNull Object object) {
            Logger.debug(TAG, "Request MaxMrecAd Aps onSuccess");
            // Success and failure both record the APS result, log it, and then start the MAX load.
            // If the view was destroyed meanwhile, no load runs and the load listener never hears
            // back.
            getAdEventParams().setApsResult("Success", null);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());

            if (mAdView != null) {
                // Passes the bid response to MAX as a local extra before loadAd.
                mAdView.setLocalExtraParameter("amazon_ad_response", object);
                startLoad();
            }
        }

        @Override
        public void onFailure(Object object) {
            Logger.debug(TAG, "Request MaxMrecAd Aps onFailure");
            // Records the failure object's text, or fixed placeholder text when it is null.
            String apsError = object != null ? object.toString() : "Aps Error Is Null";
            getAdEventParams().setApsResult("Failed", apsError);
            AdEvents.logApsFinish(getOxPlacementParams(), getAdEventParams());

            if (mAdView != null) {
                mAdView.setLocalExtraParameter("amazon_ad_error", object);
                startLoad();
            }
        }
    };

    /**
     * MREC广告视图监听器
     */
    private final MaxAdViewAdListener mMaxAdViewAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            Logger.debug(TAG, "Request MaxMrecAd onAdLoaded, " + getAdUnitId());
            // The ad is stored before onOxAdLoaded runs, because that method reads mMaxAd and
            // returns early when it is null.
            mMaxAd = maxAd;
            mIsReady = true;
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, MaxError maxError) {
            Logger.debug(TAG, "Request MaxMrecAd onAdLoadFailed " + maxError.getMessage() + adUnitId);
            mIsReady = false;
            // The error is stored first so that onOxAdLoadFail can read its waterfall.
            mMaxError = maxError;
            onOxAdLoadFail(maxError.getMessage());
            notifyAdLoadFailed(maxError.getMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            // Marks the shared event params as shown, then logs the impression and forwards the
            // same params.
            getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError) {
            getAdEventParams().setShowFailReason(maxError.getMessage());
            AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), maxError.getCode(), maxError.getMessage());
            }
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }

        // Expand and collapse events are ignored.
        @Override
        public void onAdExpanded(@NonNull MaxAd maxAd) {
        }

        @Override
        public void onAdCollapsed(@NonNull MaxAd maxAd) {
        }
    };

    @Override
    public void loadAdInternal(final AbstractAd.AdLoadListener adListener) {
        // Each load replaces the stored listener, which notifyAdLoaded and notifyAdLoadFailed read
        // when they run.
        this.mAdListener = adListener;
        // View creation, the APS request and loadAd all run on the UI thread.
        runOnUiThread(() -> {
            initializeAdViewIfNeeded();

            if (shouldLoadApsAd()) {
                loadApsAd();
            } else {
                startLoad();
            }
        });
    }

    /**
     * 加载Aps广告
     */
    private void loadApsAd() {
        Logger.debug(TAG, "Request MaxMrecAd Aps " + mIdConfig.getAdId());
        // Stamps the APS start time on the event params before the request is logged and sent.
        getAdEventParams().setApsStartTime(System.currentTimeMillis());
        AdEvents.logApsRequest(getOxPlacementParams(), getAdEventParams());
        OxApsAdManager.getInstance().loadApsMrecAd(OxAdSdkManager.getInstance().getContext(), mApsAdCallback,
                mIdConfig.getMaxApsId());
    }

    /**
     * 开始加载广告
     */
    private void startLoad() {
        // With auto refresh off, refresh is stopped before every loadAd through a task posted to
        // the UI thread.
        if (!mAutoRefresh) {
            internalStopAutoRefresh();
        }
        // The request is reported before loadAd is called.
        onOxAdRequest();
        mAdView.loadAd();
    }

    /**
     * 通知广告加载成功
     */
    private void notifyAdLoaded() {
        // The listener is read when the posted task runs, not when the notification is queued.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    /**
     * 通知广告加载失败
     */
    private void notifyAdLoadFailed(String errorMsg) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, errorMsg);
            }
        });
    }

    /**
     * 内部停止自动刷新
     */
    private void internalStopAutoRefresh() {
        // Checked now and again inside the task, since destroyAd may null the view in between.
        if (mAdView == null) {
            return;
        }

        runOnUiThread(() -> {
            if (mAdView == null) {
                return;
            }
            mAdView.setExtraParameter(ALLOW_PAUSE_AUTO_REFRESH_KEY, "true");
            mAdView.stopAutoRefresh();
        });
    }

    /**
     * Only stores the flag. It takes effect on the next startLoad or showAd, and the current view
     * is not touched.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        mAutoRefresh = autoRefresh;
    }

    @Override
    public void showAd(String placement) {
        // With no container nothing is shown; only a warning is logged.
        Logger.warn(TAG, "MREC广告需要指定容器，请使用showAd(ViewGroup, String)方法");
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // Nothing is attached if the container is invalid or no view exists, which is the case
        // before a load or after destroyAd.
        if (!isContainerValid(container)) {
            return;
        }

        if (mAdView == null) {
            return;
        }

        // hidAd stops refresh without clearing the flag, so showing again resumes refresh when the
        // flag is on.
        if (mAutoRefresh) {
            mAdView.startAutoRefresh();
        }

        showAdToContainer(mAdView, container, placement);
    }

    @Override
    public void hidAd() {
        if (mAdView == null) {
            return;
        }

        // Hides the view and stops its refresh but leaves mAutoRefresh unchanged.
        runOnUiThread(() -> {
            if (mAdView == null) {
                return;
            }
            mAdView.setVisibility(View.GONE);
            internalStopAutoRefresh();
        });
    }

    @Override
    public boolean isReady() {
        // True only after a successful load and before destroy; a failed load resets it to false.
        return mIsReady && mAdView != null;
    }

    @Override
    public void destroyAd() {
        // Destroys and drops the view on the UI thread and clears the loaded ad and readiness;
        // mMaxError is kept.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }
            mMaxAd = null;
            mIsReady = false;
        });
    }

    @Override
    public void stopAutoRefresh() {
        // Clearing the flag first stops later loads and shows from restarting refresh.
        mAutoRefresh = false;
        internalStopAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        // The flag changes at once, but the view call is posted to the UI thread.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.startAutoRefresh();
            }
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Applies only to the current view and is not stored here, so a view rebuilt after
        // destroyAd won't have it.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.setExtraParameter(key, value);
            }
        });
    }

    /**
     * 应用预设参数
     */
    public void applyPreSetParameters(@NonNull MaxAdView adView) {
        // mMaxExtraParameterMap is copied onto the view only at creation, so later changes to the
        // map don't reach an existing view.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onOxAdLoadFail(String errorMsg) {
        // Records the waterfall name of the last stored error before the base handling runs.
        if (mMaxError != null) {
            MaxAdWaterfallInfo waterfall = mMaxError.getWaterfall();
            if (waterfall != null) {
                Logger.debug("onAdLoadFailed waterfallName : " + waterfall.getName());
                getAdEventParams().setWaterfallName(waterfall.getName());
            }
        }
        super.onOxAdLoadFail(errorMsg);
    }

    @Override
    public void onOxAdLoaded() {
        // Without a stored ad nothing is recorded, and the base onOxAdLoaded is skipped.
        if (mMaxAd == null) {
            return;
        }

        MaxAdWaterfallInfo waterfall = mMaxAd.getWaterfall();
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        Logger.debug(TAG, "Request MaxMrecAd onAdLoaded, waterfallName == " + waterfallName);

        // -1 marks a missing waterfall for both the response count and the latency.
        int networkResponsesCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;

        getAdEventParams().setMediationInfo(
                mMaxAd.getSize().toString(),
                mMaxAd.getNetworkName(),
                waterfallName,
                networkResponsesCount,
                latency,
                mMaxAd.getCreativeId(),
                mMaxAd.getRevenue()
        );
        // Revenue is also stored on the base class, alongside the mediation info.
        setRevenue(mMaxAd.getRevenue());

        // The base handling runs after the mediation info and revenue are set.
        super.onOxAdLoaded();
    }
}
