/*
 * Loads and shows a MAX banner ad by trying a list of ad unit ids in order, with a native or
 * Pangle backup ad for the time the banner is not ready. loadAdInternal starts at the first id and
 * loads both backups. Each load failure reported to maxListener moves to the next id. On the last
 * id an APS bid may be fetched first, and apsCallback then starts the load. showAd attaches the
 * banner, or the higher-priced ready backup when the banner is not ready, and saves the container
 * and placement in fields. Backup load callbacks and a later banner load reuse those fields to
 * show ads in the same container.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdTask;
import com.adsdk.core.PangleBannerAdapter;
import com.adsdk.core.PubMaticBridge;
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
 * mAdUnitIds, layers, isAllFailed, mInternalAdListener, the timestamps and the extra-parameter map
 * used throughout are not declared here, so they come from OxBannerAdHelper.
 */
public class MaxBannerAdHelper extends OxBannerAdHelper {

    private static final String TAG = "MaxBannerAdHelper";
    /**
     * Used as the key for the restriction check, the memory-limit check and every tracked event of
     * the banner itself.
     */
    private static final String AD_TYPE = "banner";

    /**
     * Records which backup, if any, is in the container. showBackupAd sets it. hidAd,
     * releaseBackupAd and destroyBackups reset it to NONE.
     */
    public enum BackupType {
        NONE,
        NATIVE,
        PANGLE
    }

    /**
     * loadNextAdUnit replaces this view for every ad unit id it tries and destroys the previous
     * one; it is null after destroyAd.
     */
    public MaxAdView maxAdView;
    /**
     * Set only when maxListener reports a load. It is cleared at the start of each loadAdInternal
     * and on every load failure, so isReady reflects the current ad unit id.
     */
    public volatile boolean adReady;
    public volatile boolean firstLoadNotified;
    /**
     * Kept across ad unit switches, so each new view made by loadNextAdUnit follows it in
     * requestBannerLoad and showAd; hidAd pauses refresh without changing it.
     */
    public boolean autoRefreshEnabled = true;

    public OxNativeAdHelper nativeHelper;
    public String nativeBannerId;
    public PangleBannerAdapter pangleHelper;

    /**
     * backupShowing is true while a backup fills the container. pendingBackupShow becomes true
     * only when showAd attached the banner itself, which later lets a load failure or a backup
     * load put a backup in its place.
     */
    public boolean backupShowing = false;
    public boolean pendingBackupShow = false;
    /**
     * Saved from the last showAd call and reused by autoShowBackup, onAdLoadFailed and onAdLoaded,
     * which have no container of their own.
     */
    public ViewGroup showContainer;
    public String showExtra;
    public BackupType backupType = BackupType.NONE;

    /**
     * Start time of the APS request, used by apsCallback to report how long the bid took.
     */
    public long apsRequestTimestamp;

    public MaxBannerAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isAdaptive) {
        super.loadAdInternal(placement, isAdaptive);
        adReady = false;
        firstLoadNotified = false;
        this.placement = placement;
        // Starts at -1 because loadNextAdUnit increments before indexing, so the first attempt
        // uses index 0.
        layers = -1;
        AdLog.logDebug(TAG, "Request MaxBannerAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAdUnit();
        // Both backups load alongside the banner, so one may be ready if the banner is still
        // loading when showAd runs.
        loadNativeBackup();
        loadPangleBackup();
    }

    @Override
    public void destroyAd() {
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = null;
        // Backups are destroyed along with the banner view; super.destroyAd runs last, after this
        // class's views are released.
        destroyBackups();
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, final String placement) {
        // 广告限制（Ad Restriction）
        if (AdRestrictManager.getInstance().canShowAd(AD_TYPE)) {
            // A true result from canShowAd for "banner" is handled here as restricted: it is
            // reported and nothing is attached.
            AdLog.logDebug(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (maxAdView == null || adContainer == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }
        // Saved before the readiness and memory checks so later callbacks can show into this
        // container even if this call returns early.
        this.showContainer = adContainer;
        this.showExtra = placement;
        // The show attempt is always reported; the error text is "Ad Not Ready" when no banner has
        // loaded, otherwise null.
        String errorMsg = isReady() ? null : "Ad Not Ready";
        clientInvokingShowAd(placement, errorMsg);
        if (OxRemoteConfigHelper.isMemoryLimitReached(AD_TYPE)) {
            AdEventUtil.trackAdMemoryLimitedEvent(AD_TYPE, adUnitId, showExtra, mTag);
            return;
        }
        if (autoRefreshEnabled) {
            maxAdView.startAutoRefresh();
        }

        // A backup is used only when the banner is not ready. If no backup is ready, the unready
        // banner is attached anyway so it appears once it loads.
        if (!isReady() && showBackupAd(adContainer, placement)) {
            return;
        }

        pendingBackupShow = true;

        maxAdView.setVisibility(View.VISIBLE);
        // An Android view may have only one parent and addView throws IllegalStateException
        // otherwise, so the banner is detached from any earlier container first.
        ViewParent parent = maxAdView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.removeView(maxAdView);
        }
        adContainer.removeAllViews();
        adContainer.addView(maxAdView);
        super.showAd(adContainer, placement);
    }

    @Override
    public void hidAd() {
        if (maxAdView == null) {
            return;
        }
        maxAdView.setVisibility(View.GONE);
        pendingBackupShow = false;
        // Pauses refresh without clearing autoRefreshEnabled, so the next showAd restarts it.
        disableAutoRefresh();
        if (nativeHelper != null) {
            nativeHelper.hidAd();
        }
        if (pangleHelper != null) {
            pangleHelper.hide();
        }
        backupShowing = false;
        backupType = BackupType.NONE;
    }

    @Override
    public void stopAutoRefresh() {
        autoRefreshEnabled = false;
        // Clearing the flag also keeps views created later by loadNextAdUnit from refreshing,
        // through requestBannerLoad.
        disableAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        autoRefreshEnabled = true;
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (maxAdView != null) {
            maxAdView.setExtraParameter(key, value);
        }
        // Stored as well as applied, so applyExtraParameters can replay it on the new view each ad
        // unit switch creates.
        mMaxExtraParameterMap.put(key, value);
    }

    private void loadNextAdUnit() {
        layers++;
        // isAllFailed marks the last id in the list. With three ids, layers 0 and 1 give false and
        // layer 2 gives true.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLog.logDebug(TAG, "Request MaxBannerAdHelper frequency " + layers + " ,id = " + adUnitId);
        setSegment();
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = new MaxAdView(adUnitId);
        // Parameters saved earlier through setExtraParametersForMax are replayed before any other
        // setup on the new view.
        applyExtraParameters(maxAdView);
        maxAdView.setListener(maxListener);
        maxAdView.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, showExtra, mTag, mTag, null, 0.0F);
        });
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        // The adaptive banner height in dp is turned into pixels for the layout, for example 50 dp
        // at density 2 becomes 100 px; the width fills the parent.
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, heightDp);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        maxAdView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));
        if (!TextUtils.isEmpty(placement)) {
            maxAdView.setPlacement(placement);
        }
        PubMaticBridge.getInstance().applyBannerTest(maxAdView, OxAdSdkManager.getInstance().isDebugEnabled());
        boolean shouldLoadAps = OxApsAdManager.getInstance()
                .shouldLoadApsBanner(OxAdSdkManager.getInstance().getContext());
        // APS is asked only on the last id. With three ids, ids 0 and 1 load at once and id 2
        // waits for apsCallback; with one id, the first attempt already goes through APS.
        if (!shouldLoadAps || mAdUnitIds.isEmpty() || layers != mAdUnitIds.size() - 1) {
            requestBannerLoad();
            return;
        }
        apsRequestTimestamp = System.currentTimeMillis();
        AdEventUtil.trackApsLoadRequestEvent(AD_TYPE, adUnitId, placement, mTag);
        OxApsAdManager.getInstance().loadApsBannerAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
    }

    public final void requestBannerLoad() {
        // Refresh is stopped before loadAd so a view created after stopAutoRefresh does not start
        // refreshing on its own.
        if (!autoRefreshEnabled) {
            disableAutoRefresh();
        }
        trackAdAdapterRequest(AD_TYPE);
        maxAdView.loadAd();
    }

    private void disableAutoRefresh() {
        if (maxAdView != null) {
            // The extra parameter is set before stopAutoRefresh so the pause can take effect at
            // once instead of waiting for the current refresh cycle.
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    // Shows a backup ad once one loads, if the banner was requested but is not ready.
    public final void autoShowBackup() {
        // Skipped when showAd never attached the banner, when the banner has loaded meanwhile, or
        // when a backup is already showing, so a second backup load does not replace the first.
        if (pendingBackupShow && !isReady() && !backupShowing && showBackupAd(showContainer, showExtra)) {
            AdLog.logDebug(TAG, "Backup ad auto-shown after load success.");
        }
    }

    public final void destroyBackups() {
        // Each helper is nulled after destroy so the next load call builds a fresh one instead of
        // skipping it.
        if (nativeHelper != null) {
            nativeHelper.destroyAd();
            nativeHelper = null;
        }
        if (pangleHelper != null) {
            pangleHelper.destroy();
            pangleHelper = null;
        }
        backupShowing = false;
        backupType = BackupType.NONE;
    }

    public final void loadNativeBackup() {
        // A ready native backup is kept; a missing or unready one is rebuilt from the current
        // remote id.
        if (nativeHelper != null && nativeHelper.isReady()) {
            return;
        }
        nativeBannerId = OxRemoteConfigHelper.getNative2BannerId();
        AdLog.logDebug(TAG, "Request Native2BannerId : " + nativeBannerId);
        if (TextUtils.isEmpty(nativeBannerId)) {
            return;
        }
        // Ids containing "ca-app-pub" go to the AdMob helper; any other non-empty id goes to the
        // MAX native helper.
        if (nativeBannerId.contains("ca-app-pub")) {
            nativeHelper = new AdMobNativeAdHelper(mActivity, nativeBannerId);
        } else {
            nativeHelper = new MaxNativeAdHelper(mActivity, nativeBannerId);
        }
        // The native backup uses a layout with icon, headline, body and action views.
        nativeHelper.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.layout_native_banner_ad).setIconId(R.id.ad_icon).setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body).setActionId(R.id.ad_action).build());
        nativeHelper.setAdListener(nativeAdListener);
        nativeHelper.loadAd();
    }

    /**
     * Runs autoShowBackup when the native backup finishes loading, so a pending show can use it at
     * once.
     */
    public final NativeAdListener nativeAdListener = new NativeAdListener() {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            autoShowBackup();
        }
    };

    public final void loadPangleBackup() {
        // The Pangle id is looked up per placement name; an empty id means no Pangle backup for
        // this placement.
        if (pangleHelper != null && pangleHelper.isReady()) {
            return;
        }
        String pangleID = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLog.logDebug(TAG, "pangleID ，" + pangleID);
        if (TextUtils.isEmpty(pangleID)) {
            return;
        }
        pangleHelper = new PangleBannerAdapter(pangleID, mActivity, placement, mInternalAdListener, mTag);
        AdLog.logDebug("PangleBanner loadAdInternal : " + pangleID);
        // Success may show the backup right away through autoShowBackup; failure only logs and
        // leaves pangleHelper in place but unready.
        pangleHelper.load(new AdTask.AdTaskCallback() {
            @Override
            public void onTaskSuccess(AdTask adTask) {
                AdLog.logDebug("PangleBanner onAdLoaded : " + pangleID);
                autoShowBackup();
            }

            @Override
            public void onTaskFinished(AdTask adTask, String errorMsg) {
                AdLog.logDebug("PangleBanner onAdLoadFailed : " + errorMsg);
            }
        });
    }

    public final boolean showBackupAd(ViewGroup adContainer, String placement) {
        boolean hasNative = nativeHelper != null && nativeHelper.isReady();
        boolean hasPangle = pangleHelper != null && pangleHelper.isReady();
        if (!hasNative && !hasPangle) {
            return false;
        }
        // A missing backup gets a price of -1 so it never wins. Native 0.5 against Pangle 0.4
        // picks native; a tie also picks native.
        double nativePrice = hasNative ? nativeHelper.getHighestPrice() : -1.0;
        double pangleRevenue = hasPangle ? pangleHelper.getRevenue() : -1.0;
        boolean useNative = hasNative && (!hasPangle || nativePrice >= pangleRevenue);
        // If native wins but the container is null, control falls through to the Pangle branch,
        // which also needs a container, so the result is false.
        if (useNative && adContainer != null && nativeHelper != null) {
            backupShowing = true;
            backupType = BackupType.NATIVE;
            nativeHelper.showAd(adContainer, placement);
            AdLog.logDebug(TAG, "Showing Native backup ad, price=" + nativePrice);
            // The display is reported under the banner's ad unit id with no size, network or
            // revenue. Without an internal listener, a show-failed event is tracked instead.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, showExtra, null, null, null, 0, 0L, null, 0.0);
            } else {
                AdEventUtil.trackAdShowFailedEvent("native", nativeBannerId, placement, "", "", "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
            }
            return true;
        }
        // Reached when Pangle has the higher revenue or native is not ready.
        if (hasPangle && adContainer != null && pangleHelper != null) {
            backupShowing = true;
            backupType = BackupType.PANGLE;
            pangleHelper.showAd(adContainer, placement);
            AdLog.logDebug(TAG, "Showing Pangle backup ad, price=" + pangleRevenue);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, showExtra, null, null, null, 0, 0L, null, 0.0);
            } else {
                AdEventUtil.trackAdShowFailedEvent("native", pangleHelper.getAdUnitId(), placement, "", "", "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
            }
            return true;
        }
        return false;
    }

    public final void releaseBackupAd() {
        // Only the backup currently on screen is destroyed; the other one stays loaded for later
        // use.
        if (!backupShowing) {
            return;
        }
        switch (backupType) {
            case NATIVE:
                if (nativeHelper != null) {
                    nativeHelper.destroyAd();
                    nativeHelper = null;
                }
                break;
            case PANGLE:
                if (pangleHelper != null) {
                    pangleHelper.destroy();
                    pangleHelper = null;
                }
                break;
            case NONE:
            default:
                break;
        }
        backupShowing = false;
        backupType = BackupType.NONE;
    }

    public final void loadBackupAd(BackupType type) {
        // NONE loads nothing.
        if (type == BackupType.NATIVE) {
            loadNativeBackup();
        } else if (type == BackupType.PANGLE) {
            loadPangleBackup();
        }
    }

    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object responseBuilder) {
            AdEventUtil.trackApsLoadFinishEvent(AD_TYPE, adUnitId, placement, null, getDuration(apsRequestTimestamp), "Success", mTag);
            if (maxAdView != null) {
                maxAdView.setLocalExtraParameter("amazon_ad_response", responseBuilder);
                requestBannerLoad();
            }
        }

        @Override
        public void onFailure(Object adError) {
            AdEventUtil.trackApsLoadFinishEvent(AD_TYPE, adUnitId, placement, null, getDuration(apsRequestTimestamp), "Failed", mTag);
            if (maxAdView != null) {
                maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                requestBannerLoad();
            }
        }
    };

    public final MaxAdViewAdListener maxListener = new MaxAdViewAdListener() {

        @Override
        public void onAdLoaded(MaxAd ad) {
            // firstLoadNotified is reset only by loadAdInternal, so it stays true through later
            // refreshes.
            adReady = true;
            if (!firstLoadNotified) {
                firstLoadNotified = true;
            }
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLog.logDebug(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
            // A count of -1 and a latency of -1 stand for a missing waterfall in the tracked
            // events.
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterLoadedEvent(AD_TYPE, adUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue());
            }
            // Replace a showing backup ad with the loaded banner, then reload that backup.
            if (backupShowing) {
                // The type is saved first because releaseBackupAd resets backupType to NONE.
                BackupType previousType = backupType;
                releaseBackupAd();
                // showAd runs again with the saved container and placement; adReady is now true,
                // so it attaches the banner instead of a backup.
                showAd(showContainer, showExtra);
                loadBackupAd(previousType);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterImpressionEvent(AD_TYPE, adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, showExtra, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterCloseEvent(AD_TYPE, adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, showExtra, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, latency, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent(AD_TYPE, adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, showExtra, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String id, MaxError error) {
            AdLog.logDebug("MaxBanner onAdLoadFailed error : " + error);
            // adReady is cleared before moving on, so any show that happens before the next id
            // loads uses a backup.
            adReady = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent(AD_TYPE, id, placement, error.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(id, error.getCode() + "", error.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // Moves down the list of ids. With two ids, a failure on layer 0 loads id 1; a failure
            // on layer 1 stops, since 1 is not less than 1.
            if (layers < mAdUnitIds.size() - 1) {
                loadNextAdUnit();
            }
            // Runs after the next id is requested, so a backup can fill the container while the
            // next id loads.
            if (pendingBackupShow) {
                if (showBackupAd(showContainer, showExtra)) {
                    return;
                }
                AdLog.logDebug(TAG, "No backup ad available to show.");
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent(AD_TYPE, adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(), error.getMessage(), getDuration(mShowingTimestamp), mTag, mTag);
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            // Expanding the banner is reported through onAdReady and collapsing it through
            // onAdUnavailable.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdReady();
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdUnavailable();
            }
        }
    };

    /**
     * Copies every stored key and value onto the given view; an empty map leaves the view
     * unchanged.
     */
    public void applyExtraParameters(MaxAdView view) {
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                view.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
