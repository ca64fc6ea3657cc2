/*
 * Loads and shows a banner from an ordered list of MAX ad unit ids, and keeps a native ad and a
 * Pangle banner loaded as backups. loadAdInternal resets state and requests the first MAX layer.
 * Each MAX load failure moves on to the next id, and only the last layer may wait for an APS bid
 * before its MAX request. showAd attaches the MaxAdView when MAX is ready; when it isn't, it shows
 * whichever backup reports the higher price. When MAX loads while a backup is on screen, the
 * backup is destroyed, MAX takes the container, and a backup of the same type is loaded again. The
 * listeners and methods share adReady, backupShown, currentBackupType, backupContainer and
 * showExtra, and showAd needs loadAdInternal to have created the MaxAdView first.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.adapter.AdRestrictionManager;
import com.adsdk.adapter.AdLogger;
import com.adsdk.adapter.PangleBannerAd;
import com.adsdk.adapter.AdTask;
import com.adsdk.adapter.AdViewRegistry;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.nativead.AdMobNativeAdHelper;
import com.adsdk.android.ads.nativead.MaxNativeAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.prilaren.core.R;

import java.util.Map;

/**
 * Two lines of state run through this class: the MAX view, replaced once per layer, and the two
 * backup helpers, which can be destroyed and created again at any time.
 */
public class MultiBannerAdHelper extends OxBannerAdHelper {

    // 状态管理
    public MaxAdView maxAdView;
    /**
     * Set true by the MAX onAdLoaded callback and false on a load failure or a new loadAdInternal.
     * isReady returns it, so the backups are considered only while it is false.
     */
    public volatile boolean adReady;
    /**
     * Set on the first MAX load after each loadAdInternal, and cleared again by the next
     * loadAdInternal.
     */
    public volatile boolean adLoadedOnce;
    /**
     * While false, requestMaxBannerAd pauses refresh before every load and showAd does not restart
     * it. stopAutoRefresh and startAutoRefresh set it.
     */
    public boolean autoRefreshEnabled = true;

    // APS 相关
    public long apsRequestTime;

    // Native 相关
    public OxNativeAdHelper nativeAdHelper;
    /**
     * The container from the last showAd call that found a MaxAdView. It is reused when a backup
     * is shown without a caller, or when MAX takes the container back.
     */
    public ViewGroup backupContainer;
    /**
     * Read from remote config on each native load and used as the ad unit id in native
     * show-failure events.
     */
    public String native2BannerId;

    // 展示控制
    public boolean backupShown = false;
    /**
     * Becomes true once showAd has put the MaxAdView in a container, and false on hidAd. It
     * decides whether a MAX failure or a finished backup load may show a backup without a showAd
     * call.
     */
    public boolean autoShowBackup = false;
    /**
     * Extra info from the last showAd, passed on to every later listener report and revenue event.
     */
    public String showExtra;

    // Pangle 相关
    public PangleBannerAd pangleAdHelper;
    /**
     * Names the backup now in the container. It is NONE whenever backupShown is false, because
     * clearBackup, releaseAllAds and hidAd reset both together.
     */
    public BackupType currentBackupType = BackupType.NONE;

    public enum BackupType {
        NONE, NATIVE, PANGLE
    }

    /**
     * After a native backup finishes loading, this listener tries to show it at once, under the
     * autoShowBackup conditions.
     */
    public final NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            autoShowBackup();
        }
    };

    // APS 回调
    public final ApsAdCallback apsAdCallback = new ApsAdCallback() {
        // APS success and failure both lead to the same MAX request; only the key on which the APS
        // result is attached differs. APS only delays the request, it never cancels it.
        @Override
        public void onSuccess(Object responseData) {
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null,
                    getDuration(apsRequestTime), "Success", mTag);
            // The view may have been destroyed and nulled by destroyAd while APS was pending; in
            // that case no MAX request is made.
            if (maxAdView != null) {
                maxAdView.setLocalExtraParameter("amazon_ad_response", responseData);
                requestMaxBannerAd();
            }
        }

        @Override
        public void onFailure(Object errorData) {
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null,
                    getDuration(apsRequestTime), "Failed", mTag);
            if (maxAdView != null) {
                maxAdView.setLocalExtraParameter("amazon_ad_error", errorData);
                requestMaxBannerAd();
            }
        }
    };

    // Max Banner 监听器
    public final MaxAdViewAdListener maxAdViewListener = new MaxAdViewAdListener() {

        @Override
        public void onAdExpanded(MaxAd maxAd) {
            if (mInternalAdListener != null) mInternalAdListener.onAdExpanded();
        }

        @Override
        public void onAdCollapsed(MaxAd maxAd) {
            if (mInternalAdListener != null) mInternalAdListener.onAdCollapsed();
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            // A MAX load marks the helper ready, so later showAd calls skip the backup path.
            adReady = true;
            if (!adLoadedOnce) {
                adLoadedOnce = true;
            }

            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterFallName = waterfall != null ? waterfall.getName() : null;
            AdLogger.logWithTag("MaxBannerAdHelper", "Request onAdLoaded, waterfallName == " + waterFallName);

            // The index is the number of network responses in the waterfall, or -1 when there is
            // no waterfall. For example, three responses give 3. Latency falls back to -1 the same
            // way.
            int index = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterLoadedEvent("banner", adUnitId, placement,
                    getDuration(mRequestTimestamp), maxAd.getSize().toString(),
                    maxAd.getNetworkName(), waterFallName, index, latency,
                    maxAd.getCreativeId(), maxAd.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement,
                        getDuration(mRequestTimestamp), maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterFallName, index, latency,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }

            // 备用广告正在展示时，切换回 MAX 广告并重新加载同类型备用
            if (backupShown) {
                // The type must be captured here, because clearBackup resets currentBackupType to
                // NONE.
                BackupType previous = currentBackupType;
                // 清理现有备用
                clearBackup();
                // adReady is already true at this point, so showAd attaches the MaxAdView in place
                // of the cleared backup. clearBackup has nulled the destroyed helper, so
                // loadBackupByType builds a fresh one.
                showAd(backupContainer, showExtra);
                // 重新预加载同类型备用
                loadBackupByType(previous);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterFallName = waterfall != null ? waterfall.getName() : null;
            int index = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterImpressionEvent("banner", adUnitId, placement,
                    maxAd.getSize().toString(), maxAd.getNetworkName(), waterFallName, index,
                    latency, maxAd.getCreativeId(), maxAd.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, showExtra, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterFallName, index, latency,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {

            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterFallName = waterfall != null ? waterfall.getName() : null;
            int index = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterCloseEvent("banner", adUnitId, placement,
                    maxAd.getSize().toString(), maxAd.getNetworkName(), waterFallName, index,
                    latency, maxAd.getCreativeId(), maxAd.getRevenue(), getDuration(mShowingTimestamp),
                            mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, showExtra, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterFallName, index, latency,
                        maxAd.getCreativeId(), maxAd.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterFallName = waterfall != null ? waterfall.getName() : null;
            int index = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("banner", adUnitId, placement,
                    maxAd.getSize().toString(), maxAd.getNetworkName(), waterFallName, index,
                    maxAd.getCreativeId(), maxAd.getRevenue(), mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, showExtra, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterFallName, index,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            AdLogger.log("MaxBanner onAdLoadFailed error : " + maxError);
            // Clearing readiness lets a showAd during the next layer's load fall back to a backup.
            adReady = false;

            AdEventUtil.trackAdAdapterLoadFailedEvent("banner", s, placement,
                    maxError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(s, "" + maxError.getCode(), maxError.getMessage(),
                        placement, getDuration(mRequestTimestamp));
            }

            // 继续请求下一层 MAX ID
            if (layers < mAdUnitIds.size() - 1) {
                // For three ids, a failure at layer 0 or 1 requests the next id, and a failure at
                // layer 2 stops the chain.
                loadNextMaxAd();
            }

            // This runs on every layer's failure, so a backup can appear while the next MAX layer
            // is still loading.
            if (autoShowBackup) {
                if (!showBackupAd(backupContainer, showExtra)) {
                    AdLogger.logWithTag("MaxBannerAdHelper", "No backup ad available to show.");
                }
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterFallName = waterfall != null ? waterfall.getName() : null;
            int index = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("banner", adUnitId, placement,
                    maxAd.getSize().toString(), maxAd.getNetworkName(), waterFallName, index,
                    maxAd.getCreativeId(), maxError.getMessage(), getDuration(mShowingTimestamp),
                    mTag, mTag);
        }
    };

    public MultiBannerAdHelper(Activity activity, String placementName) {
        super(activity, placementName);
    }

    /**
     * Called when a backup finishes loading. It shows a backup only if a display was requested,
     * MAX isn't ready, and no backup is on screen yet.
     */
    public final void autoShowBackup() {
        if (this.autoShowBackup && !isReady() && !backupShown) {
            if (showBackupAd(this.backupContainer, this.showExtra)) {
                AdLogger.logWithTag("MaxBannerAdHelper", "Backup ad auto-shown after load success.");
            }
        }
    }

    /**
     * 自动加载备用广告
     */
    public final void loadNativeBanner() {
        // A ready native helper is kept. A helper that exists but isn't ready is replaced by a new
        // request.
        if (this.nativeAdHelper != null && this.nativeAdHelper.isReady()) {
            return;
        }

        native2BannerId = OxRemoteConfigHelper.getNative2BannerId();
        AdLogger.logWithTag("MaxBannerAdHelper", "Request Native2BannerId : "  + native2BannerId);
        if (TextUtils.isEmpty(native2BannerId)) {
            return;
        }

        // 提前创建
        if (native2BannerId.contains("ca-app-pub")) {
            // An id containing "ca-app-pub" selects the AdMob native helper; any other id uses the
            // MAX native helper.
            this.nativeAdHelper = new AdMobNativeAdHelper(mActivity, native2BannerId);
        } else {
            this.nativeAdHelper = new MaxNativeAdHelper(mActivity, native2BannerId);
        }

        // The native ad is rendered into a banner-shaped layout through these view ids.
        ViewBinder viewBinder = new ViewBinder.Builder().setLayoutId(R.layout.layout_native_banner_ad)
                .setIconId(R.id.ad_icon).setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action).build();
        this.nativeAdHelper.setViewBinder(viewBinder);
        this.nativeAdHelper.setAdListener(nativeAdListener);   // 设置加载状态监听器，加载成功后尝试自动展示
        // The load runs alongside the MAX request, so a backup may be ready by the time MAX fails.
        this.nativeAdHelper.loadAd();
    }

    /**
     * 加载 Pangle（CSJ）Banner 作为第二备用
     */
    public final void loadPangleBanner() {
        // Same reuse rule as the native backup: only a ready Pangle helper stops a new load.
        if (this.pangleAdHelper != null && this.pangleAdHelper.isReady()) {
            return;
        }

        String pangleID = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLogger.logWithTag("MaxBannerAdHelper", "pangleID ，" + pangleID);
        if (TextUtils.isEmpty(pangleID)) {
            return;
        }

        // The Pangle helper gets this class's internal listener and tag, so it reports its own
        // events to the same receiver.
        this.pangleAdHelper = new PangleBannerAd(pangleID, mActivity, placement, mInternalAdListener, mTag);

        // 自动加载
        AdLogger.log("PangleBanner loadAdInternal : " + pangleID);
        // A successful load tries to auto-show. A failure is only logged and leaves any current
        // display as it is.
        this.pangleAdHelper.loadAd(new AdTask.AdAdapterListener() {
            @Override
            public void onAdLoaded(AdTask t) {
                AdLogger.log("PangleBanner onAdLoaded : " + pangleID);
                autoShowBackup();
            }

            @Override
            public void onAdLoadFailed(AdTask t, String msg) {
                AdLogger.log("PangleBanner onAdLoadFailed : " + msg);
                // 失败不影响显示链路，保持安静
            }
        });
    }

    /**
     * 在可用网络中选择出价最高一个进行展示
     * @return 是否已执行展示
     */
    public final boolean showBackupAd(ViewGroup adContainer, String extraInfo) {
        // An unready side gets price -1 and ties go to native. For example, native 0.8 vs Pangle
        // 0.5 shows native, 0.5 vs 0.5 shows native, and only Pangle ready shows Pangle.
        boolean nativeReady = nativeAdHelper != null && nativeAdHelper.isReady();
        boolean pangleReady = pangleAdHelper != null && pangleAdHelper.isReady();
        if (!nativeReady && !pangleReady) {
            return false;
        }
        double nativePrice = nativeReady ? nativeAdHelper.getHighestPrice() : -1.0d;
        double panglePrice = pangleReady ? pangleAdHelper.getPrice() : -1.0d;
        if (nativeReady && (!pangleReady || nativePrice >= panglePrice)) {
            // 展示 Native
            if (adContainer != null && nativeAdHelper != null) {
                backupShown = true;
                currentBackupType = BackupType.NATIVE;
                nativeAdHelper.showAd(adContainer, extraInfo);
                AdLogger.logWithTag("MaxBannerAdHelper", "Showing Native backup ad, price=" + nativePrice);
                // A backup display is reported through the same onAdDisplayed call as MAX, with
                // the MAX-specific fields null or zero.
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdDisplayed(adUnitId, showExtra, null, null, null,
                            0, 0, null, 0.0d);
                } else {
                    AdEventUtil.trackAdShowFailedEvent("native", native2BannerId, extraInfo, "", "",
                            "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
                }
                return true;
            }
        } else {
            // 展示 Pangle
            if (pangleReady && adContainer != null && pangleAdHelper != null) {
                backupShown = true;
                currentBackupType = BackupType.PANGLE;
                pangleAdHelper.showInContainer(adContainer, extraInfo);
                AdLogger.logWithTag("MaxBannerAdHelper", "Showing Pangle backup ad, price=" + panglePrice);
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdDisplayed(adUnitId, showExtra, null, null, null,
                            0, 0, null, 0.0d);
                } else {
                    AdEventUtil.trackAdShowFailedEvent("native", pangleAdHelper.getAdUnitId(), extraInfo, "", "",
                            "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 清理已展示的备用广告，仅清理当前展示的，不清理所有缓存
     */
    public final void clearBackup() {
        // Only the helper on screen is destroyed and nulled; the other backup stays cached.
        // Calling this with nothing shown does nothing.
        if (!backupShown) return;
        switch (currentBackupType) {
            case NATIVE:
                if (nativeAdHelper != null) {
                    nativeAdHelper.destroyAd();
                    nativeAdHelper = null;
                }
                break;
            case PANGLE:
                if (pangleAdHelper != null) {
                    pangleAdHelper.destroy();
                    pangleAdHelper = null;
                }
                break;
        }
        backupShown = false;
        currentBackupType = BackupType.NONE;
    }

    /**
     * 按类型预加载备用广告缓存
     */
    public final void loadBackupByType(BackupType type) {
        // NONE loads nothing, so clearing a backup that wasn't shown triggers no reload.
        if (type == BackupType.NATIVE) {
            loadNativeBanner();
        } else if (type == BackupType.PANGLE) {
            loadPangleBanner();
        }
    }

    /**
     * 释放所有备用广告资源（用于 destroy）
     */
    public final void releaseAllAds() {
        // Both backups are destroyed whether shown or not, and the display flags are reset so that
        // no callback treats a backup as visible.
        if (nativeAdHelper != null) {
            nativeAdHelper.destroyAd();
            nativeAdHelper = null;
        }
        if (pangleAdHelper != null) {
            pangleAdHelper.destroy();
            pangleAdHelper = null;
        }
        backupShown = false;
        currentBackupType = BackupType.NONE;
    }

    @Override
    public void loadAdInternal(String placementName, boolean adaptive) {
        // Per-load state is reset after the parent's setup. layers becomes -1 so the first
        // loadNextMaxAd reads index 0, and then the MAX, native and Pangle requests start
        // together.
        super.loadAdInternal(placementName, adaptive);

        adReady = false;
        adLoadedOnce = false;
        // loadNextMaxAd reads placement when it configures each new view, so it must be set before
        // that call.
        this.placement = placementName;
        layers = -1;
        AdLogger.logWithTag("MaxBannerAdHelper", "Request MaxBannerAdHelper ，" + placementName + ", mAdUnitIds : " + mAdUnitIds.toString());

        // Request Max Banner
        loadNextMaxAd();

        // Request Native Banner
        loadNativeBanner();

        // Request Pangle Banner
        loadPangleBanner();
    }

    @Override
    public void destroyAd() {
        // The MAX view is nulled before the backups are released, so a pending APS callback that
        // arrives later makes no request.
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = null;

        releaseAllAds();
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Only MAX counts here; a ready backup doesn't make the helper ready.
        return adReady;
    }

    /**
     * 展示 MAX 广告（如果未准备好则尝试展示备用）
     */
    @Override
    public void showAd(ViewGroup adContainer) {
        // With no extra info, every event from this display carries a null showExtra.
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String extraInfo) {
        // A restricted banner stops here, before the container, extra info or refresh state are
        // touched.
        if (AdRestrictionManager.getInstance().isRestricted("banner")) {
            AdLogger.logWithTag("MaxBannerAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        // The view exists only after loadAdInternal, so a show before any load ends here.
        if (maxAdView == null || adContainer == null) {
            clientInvokingShowAd(extraInfo, "AdView is null or AdContainer is null");
            return;
        }

        // Stored before the readiness and memory checks, so backups and the swap back to MAX can
        // reuse them even if this call returns early.
        this.backupContainer = adContainer;
        this.showExtra = extraInfo;

        // The show call is reported every time. The reason is null when MAX is ready, otherwise
        // "Ad Not Ready".
        clientInvokingShowAd(extraInfo, isReady() ? null : "Ad Not Ready");

        // At the memory limit the call has been reported and its container stored, but nothing is
        // attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventUtil.trackAdMemoryLimitedEvent("banner", adUnitId, extraInfo, mTag);
            return;
        }

        // ✅ 无论 MAX 是否就绪，确保自动刷新状态正确
        if (autoRefreshEnabled) {
            // Refresh restarts even when a backup is about to be shown, so MAX keeps loading in
            // the background and can take the container back later.
            maxAdView.startAutoRefresh();
        }

        // 如果 MAX 未就绪，尝试展示备用广告
        if (!isReady()) {
            // A shown backup ends the call before autoShowBackup is set and before the MaxAdView
            // goes in the container; onAdLoaded attaches it once MAX succeeds.
            if (showBackupAd(adContainer, extraInfo)) {
                return;
            }
        }

        // 切换显示模式（始终把 MaxAdView 设为可见并挂入容器）
        autoShowBackup = true;
        ((View) maxAdView).setVisibility(View.VISIBLE);

        // 保证 AdView 挂载到容器中
        ViewParent adViewParent = ((View) maxAdView).getParent();
        // An Android view can have only one parent, so it is detached from any earlier container
        // before being added again.
        if (adViewParent instanceof ViewGroup) {
            ((ViewGroup) adViewParent).removeView(maxAdView);
        }
        // Clearing the container removes any backup view that was shown in it.
        adContainer.removeAllViews();
        adContainer.addView(maxAdView);

        super.showAd(adContainer, extraInfo);
    }

    @Override
    public void hidAd() {
        // Without a MAX view nothing is hidden, the backups included.
        if (maxAdView == null) {
            return;
        }

        // 隐藏 MAX 广告
        maxAdView.setVisibility(View.GONE);

        // Turning this off stops load failures and finished backup loads from showing a backup
        // while hidden.
        autoShowBackup = false;

        // ✅ 停止自动刷新（Pause）
        pauseAutoRefresh();

        // Backups are hidden but not destroyed, so they stay cached for the next showAd.
        if (nativeAdHelper != null) {
            nativeAdHelper.hidAd();
        }
        if (pangleAdHelper != null) {
            pangleAdHelper.hideBanner();
        }
        backupShown = false;
        currentBackupType = BackupType.NONE;
    }

    /**
     * Pauses without changing autoRefreshEnabled, so the next showAd starts refresh again when it
     * is enabled. The extra parameter is set before the stop call.
     */
    public final void pauseAutoRefresh() {
        if (maxAdView != null) {
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefresh() {
        // The flag is cleared before pausing, so the next requestMaxBannerAd and showAd also leave
        // refresh off.
        this.autoRefreshEnabled = false;
        pauseAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        // Refresh resumes at once on the current view, if there is one.
        this.autoRefreshEnabled = true;
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applied to the current view right away.
        if (maxAdView != null) {
            maxAdView.setExtraParameter(key, value);
        }
        // Also stored, so each view created for a later layer gets it through
        // applyExtraParameters.
        mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxAdView maxAdView) {
        // Copies every stored parameter onto a newly created view before its listeners are set and
        // its load starts.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            maxAdView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    public final void loadNextMaxAd() {
        // layers starts at -1 after loadAdInternal, so the first call reads index 0. Each later
        // call moves one step down mAdUnitIds. An empty list requests nothing.
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        // Moves to the next id. Reaching the end of the list is guarded by the caller,
        // onAdLoadFailed.
        layers++;
        // Marks the last layer. For example, with three ids this is true only when layers is 2.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        // adUnitId always names the layer now loading, and every event tracked afterwards uses it.
        adUnitId = mAdUnitIds.get(layers);

        AdLogger.logWithTag("MaxBannerAdHelper", "Request MaxBannerAdHelper frequency " + layers + " ,id = " + adUnitId);

        // Called before the new view is created, each time a layer changes.
        setSegment();

        // The previous view is released. If it sat in a container, the new view takes its place
        // there.
        ViewGroup previousParent = null;
        // Used only when the old view had a parent; a view without a parent gets the default
        // visibility.
        int previousVisibility = View.VISIBLE;
        if (maxAdView != null) {
            ViewParent oldParent = ((View) maxAdView).getParent();
            if (oldParent instanceof ViewGroup) {
                previousParent = (ViewGroup) oldParent;
                previousVisibility = ((View) maxAdView).getVisibility();
                previousParent.removeView(maxAdView);
            }
            // The old view is destroyed whether or not it was attached, so only one MAX view is
            // live at a time.
            maxAdView.destroy();
        }

        // A new view is needed per layer because a MaxAdView is bound to one ad unit id.
        maxAdView = new MaxAdView(adUnitId);
        applyExtraParameters(maxAdView);
        maxAdView.setListener(maxAdViewListener);
        maxAdView.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, showExtra, mTag, mTag, null, 0.0f));
        // The height comes from the adaptive banner size in dp, converted to pixels for this
        // screen, and the width fills the parent.
        int adaptiveBannerHeightInDp = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        int adaptiveBannerHeightInPx = AppLovinSdkUtils.dpToPx(mActivity, adaptiveBannerHeightInDp);

        ((View) maxAdView).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adaptiveBannerHeightInPx));
        maxAdView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));
        if (!TextUtils.isEmpty(placement)) {
            maxAdView.setPlacement(placement);
        }
        // The new view goes into the old view's place with the old visibility, so a banner that
        // was already on screen keeps its slot between layers.
        if (previousParent != null) {
            ((View) maxAdView).setVisibility(previousVisibility);
            previousParent.addView(maxAdView);
        }

        // Every new view is registered, with the SDK's debug setting passed along.
        AdViewRegistry.getInstance().register(maxAdView, OxAdSdkManager.getInstance().isDebugEnabled());

        // 最后一层 MAX ID 先请求 APS，回调后再请求 MAX
        if (OxApsAdManager.getInstance().shouldLoadApsBanner(OxAdSdkManager.getInstance().getContext())
                && !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1) {
            // For three ids, layers 0 and 1 request MAX directly. Layer 2 first requests APS, and
            // apsAdCallback starts the MAX request when it answers. The APS request time is
            // recorded for the duration reported in that callback.
            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("banner", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsBannerAd(OxAdSdkManager.getInstance().getContext(), apsAdCallback);
        } else {
            requestMaxBannerAd();
        }
    }

    /**
     * Needs a non-null maxAdView; it is called right after a view is created, or from the APS
     * callback after its null check.
     */
    public final void requestMaxBannerAd() {
        // Pausing before each load keeps a disabled refresh off on views that were just created.
        if (!autoRefreshEnabled) {
            pauseAutoRefresh();
        }
        // The request is tracked before the load starts, so it is always recorded ahead of the
        // load result.
        trackAdAdapterRequest("banner");
        maxAdView.loadAd();
    }

}
