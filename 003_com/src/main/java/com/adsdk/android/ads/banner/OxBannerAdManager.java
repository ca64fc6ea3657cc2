/*
 * Drives one banner ad unit and keeps one manager per unit name. It shows the banner received in
 * onBackOxAd inside a caller's container, and falls back to a native ad loaded alongside each
 * banner load while no banner can be shown. showAd records the container and placement and sets
 * mShouldShow; from then on each banner or native load callback re-runs the show logic, preferring
 * the banner and swapping out a showing native once a banner loads. The ready flags,
 * mCurrentShowingType and mShouldShow are shared by all these paths, and show attempts and blocks
 * are logged through trackBannerShowState.
 */
package com.adsdk.android.ads.banner;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInstance;
import com.adsdk.core.AdRequest2;
import com.adsdk.core.BannerAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.prilaren.ads.adapter.admob.banner.OxAdmobBannerAd;
import com.prilaren.ads.adapter.max.banner.OxMaxBannerAd;
import com.prilaren.core.R;

import java.util.HashMap;
import java.util.List;

public class OxBannerAdManager extends AdHelper implements IBannerAd {
    private static final String TAG = "OxBannerAd";
    /**
     * Action names passed to trackBannerShowState; the three BLOCKED values are the ones returned
     * by getShowBannerBlockedReason.
     */
    private static final String SHOW_STATE_PENDING_NOT_READY = "show_pending_not_ready";
    private static final String SHOW_STATE_LOADED_AUTO_SHOW = "loaded_auto_show";
    private static final String SHOW_STATE_SHOWING_BANNER = "showing_banner";
    private static final String SHOW_STATE_SHOW_PREVIOUS_LOADED = "show_previous_loaded_banner";
    private static final String SHOW_STATE_BLOCKED_NO_CONTAINER = "blocked_no_container";
    private static final String SHOW_STATE_BLOCKED_NO_SHOWING_AD = "blocked_no_showing_ad";
    private static final String SHOW_STATE_BLOCKED_NOT_READY = "blocked_not_ready";
    /**
     * Cache keyed by ad unit name: createAd returns the cached manager, and removeFromAdHelpers
     * drops it.
     */
    private final static HashMap<String, OxBannerAdManager> mAdHelpers = new HashMap<>(2);
    private ShowingType mCurrentShowingType = ShowingType.NONE;
    /**
     * Set by showAd and cleared by hidAd, cancelShow and destroyAd. The load callbacks only show
     * something while it is true.
     */
    private boolean mShouldShow = false;
    private boolean mBannerReady = false;
    /**
     * Unlike mBannerReady, a banner load failure does not clear this, so a banner loaded earlier
     * into mShowingAd can still be shown after a later load fails.
     */
    private boolean mHasLoadedBanner = false;
    private boolean mNativeReady = false;
    /**
     * Applied to each new mShowingAd through tryRefreshAd, and to Max banners at creation in
     * createOxAd.
     */
    private boolean mAutoRefresh = true;
    protected boolean mAdaptive = true;
    protected BannerAd mShowingAd;
    private OxNativeAdManager mNativeAdHelper;
    private ViewGroup mAdContainer;
    private String mShowPlacement;
    /**
     * Set to the first native IdConfig found in loadNativeAdInternal; here it is only logged.
     */
    private volatile IdConfig mNativeAdUnit;

    public enum ShowingType {

        NONE, BANNER, NATIVE;

        public static ShowingType[] allTypes() {
            return new ShowingType[]{NONE, BANNER, NATIVE};
        }
    }

    public OxBannerAdManager(Context context, String adUnitName) {
        super(context, adUnitName, AdFormat.BANNER.getPrilaRenCase());
        initAdListener();
    }

    /**
     * The banner wins whenever canShowBannerAd holds; the native is used only if it has loaded.
     * For example, with mShowingAd set and mHasLoadedBanner true but mBannerReady false, the
     * earlier banner is shown rather than the native.
     */
    private void tryShowAd() {
        if (!mShouldShow) {
            return;
        }
        if (canShowBannerAd()) {
            showBannerAd();
        } else if (mNativeReady && mNativeAdHelper != null) {
            showNativeAd();
        }
    }

    private void tryRefreshAd() {
        if (mShowingAd == null) {
            return;
        }
        if (mAutoRefresh) {
            mShowingAd.startAutoRefresh();
        } else {
            mShowingAd.stopAutoRefresh();
        }
    }

    /**
     * A cached manager is returned as is, so the context passed on later calls for the same name
     * is not used.
     */
    public static OxBannerAdManager createAd(Context context, String adUnitName) {
        OxBannerAdManager adHelper = mAdHelpers.get(adUnitName);
        if (adHelper != null) {
            return adHelper;
        }
        adHelper = new OxBannerAdManager(context, adUnitName);
        mAdHelpers.put(adUnitName, adHelper);
        return adHelper;
    }

    private void showBannerAd() {
        // Logs that an older loaded banner is being reused when the latest load is not ready.
        if (!mBannerReady && mHasLoadedBanner && mShowingAd != null) {
            trackBannerShowState(SHOW_STATE_SHOW_PREVIOUS_LOADED);
        }
        // Checked before mShowingAd is used below; the checks guarantee mShowingAd is non-null
        // from here on.
        final String blockReason = getShowBannerBlockedReason();
        if (blockReason != null) {
            trackBannerShowState(blockReason);
            return;
        }
        mCurrentShowingType = ShowingType.BANNER;
        mShowingAd.setAdTag(getOxPlacementParams().getLastLoadTime());
        onAdShow(mShowPlacement, mShowingAd.getAdEventParams());
        trackBannerShowState(SHOW_STATE_SHOWING_BANNER);
        Logger.log(TAG, "Show Banner, Revenue: " + mShowingAd.getRevenue() +
                ", AdUnitId: " + mShowingAd.getAdUnitId());
        mShowingAd.showAd(mAdContainer, mShowPlacement);
    }

    private boolean canShowBannerAd() {
        // Same readiness test as getShowBannerBlockedReason minus the container check, so
        // tryShowAd can pick the banner and still have showBannerAd log a missing container.
        return mShowingAd != null && (mBannerReady || mShowingAd.isReady() || mHasLoadedBanner);
    }

    private @Nullable
    String getShowBannerBlockedReason() {
        if (mAdContainer == null) {
            return SHOW_STATE_BLOCKED_NO_CONTAINER;
        }
        if (mShowingAd == null) {
            return SHOW_STATE_BLOCKED_NO_SHOWING_AD;
        }
        if (!mBannerReady && !mShowingAd.isReady() && !mHasLoadedBanner) {
            return SHOW_STATE_BLOCKED_NOT_READY;
        }
        return null;
    }

    private void trackBannerShowState(String action) {
        // Snapshots the current state for the log event and tolerates a null mShowingAd.
        final AdEventParams adEventParams = mShowingAd == null ? null : mShowingAd.getAdEventParams();
        final boolean showingAdReady = mShowingAd != null && mShowingAd.isReady();
        final AdInstance adInstance = getOxPlacementParams();
        AdEvents.logBannerShowState(adInstance, adEventParams, action,
                mCurrentShowingType.name(), mShouldShow, mAdContainer != null,
                mShowingAd != null, mBannerReady, showingAdReady);
    }

    private void showNativeAd() {
        // Only records NATIVE and shows the native; it does not hide a banner that is in the
        // container.
        if (mAdContainer != null && mNativeAdHelper != null && mNativeReady) {
            mCurrentShowingType = ShowingType.NATIVE;
            mNativeAdHelper.showAd(mAdContainer, mShowPlacement);
        }
    }

    private void hideNativeAd() {
        // Acts only when the native is the one recorded as shown, so a showing banner is left
        // alone.
        if (mCurrentShowingType == ShowingType.NATIVE && mNativeAdHelper != null) {
            mNativeAdHelper.hidAd();
            mCurrentShowingType = ShowingType.NONE;
        }
    }

    // Loads a native ad shown in the banner container while no banner can be shown
    private void loadNativeAdInternal() {
        // Asks for a native IdConfig under the same placement and unit name as the banner, and
        // uses only the first result. With no result the method returns, and mNativeAdHelper keeps
        // whatever it held before.
        AdRequest2.Builder builder = new AdRequest2.Builder()
                .setFormat(AdFormat.NATIVE.getPrilaRenCase())
                .setPlacementId(getOxPlacementParams().getPlacementId())
                .setAdUnitName(getAdUnitName())
                .setMediation(OxAdSdkManager.getInstance().getMediationPlatform(getAppContext()));
        List<IdConfig> adUnitIds = OxAdConfigManager.getInstance().queryIdConfigs(builder.build());

        if (adUnitIds == null || adUnitIds.isEmpty()) {
            return;
        }
        IdConfig adUnitId = adUnitIds.get(0);
        if (adUnitId == null) {
            return;
        }
        mNativeAdUnit = adUnitId;
        Logger.log("Request Native2BannerId : " + mNativeAdUnit.getAdId());
        // Replaces mNativeAdHelper on every banner load, wiring the native banner layout and
        // mNativeAdListener before loading.
        mNativeAdHelper = OxNativeAdManager.createAd(getAppContext(),
                getAdUnitConfig(), getAdUnitName());
        ViewBinder viewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_banner_ad)
                .setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline)
                .setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action).build();
        mNativeAdHelper.setViewBinder(viewBinder);
        mNativeAdHelper.setAdListener(mNativeAdListener);
        mNativeAdHelper.loadAd();
    }

    private final NativeAdListener mNativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            handleNativeAdLoaded();
        }

        @Override
        public void onAdDisplayed() {
            super.onAdDisplayed();
            // Reports the native impression through the banner's own listener, so it is handled as
            // a banner impression with null event params.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(null);
            }
        }

        @Override
        public void onAdLoadFailed(String code, String message) {
            super.onAdLoadFailed(code, message);
            handleNativeAdLoadFailed(message);
        }
    };

    private void handleNativeAdLoaded() {
        Logger.log(TAG, "Native loaded");
        mNativeReady = true;
        if (mShouldShow) {
            // Shows the native only if nothing is shown, or if BANNER is recorded but no banner
            // can currently be shown.
            if (mCurrentShowingType == ShowingType.NONE ||
                    (!canShowBannerAd() && mCurrentShowingType == ShowingType.BANNER)) {
                showNativeAd();
            }
        }
    }

    private void handleNativeAdLoadFailed(String message) {
        Logger.log(TAG, "Native failed to load, error: " + message);
        // Only clears the flag; a native already in the container stays there.
        mNativeReady = false;
    }

    /**
     * Called from the constructor; it replaces any previous mInternalAdListener.
     */
    public void initAdListener() {
        mInternalAdListener = new AdEventListener() {
            @Override
            public void onAdLoaded(AdEventParams adEventParams) {
                mBannerReady = true;
                mHasLoadedBanner = true;
                handleAdLoaded(adEventParams);
                if (mShouldShow) {
                    // A newly loaded banner takes over from a showing native. When a banner is
                    // already showing, nothing is shown again here.
                    if (mCurrentShowingType == ShowingType.NATIVE) {
                        hideNativeAd();
                        trackBannerShowState(SHOW_STATE_LOADED_AUTO_SHOW);
                        showBannerAd();
                    } else if (mCurrentShowingType == ShowingType.NONE) {
                        trackBannerShowState(SHOW_STATE_LOADED_AUTO_SHOW);
                        showBannerAd();
                    }
                }
            }

            @Override
            public void onAdLoadFailed(AdEventParams adEventParams, int errorCode, String message) {
                mBannerReady = false;
                handleAdLoadFailed(adEventParams, errorCode, message);
                // After a banner failure with nothing shown, tryShowAd may still show an earlier
                // loaded banner, since mHasLoadedBanner is kept, or else fall back to the native.
                if (mShouldShow && mCurrentShowingType == ShowingType.NONE) {
                    tryShowAd();
                }
            }

            @Override
            public void onAdClosed(AdEventParams adEventParams) {
                handleAdClosed(adEventParams);
            }

            @Override
            public void onAdShowFailed(AdEventParams adEventParams, int errorCode, String message) {
                handleAdDisplayFailed(adEventParams, errorCode, message);
            }

            @Override
            public void onAdClicked(AdEventParams adEventParams) {
                handleAdClicked(adEventParams);
            }

            @Override
            public void onAdImpression(AdEventParams adEventParams) {
                handleAdDisplayed(adEventParams);
            }
        };
    }

    public void loadAd() {
        this.loadAd(null);
    }

    @Override
    public void loadAd(String placementName) {
        super.loadAd(placementName);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String adUnitName, boolean withPlaceLoad) {
        super.loadAdInternal(adUnitName, withPlaceLoad);
        loadNativeAdInternal();
    }

    @Override
    public void callAdLoadSuccess() {
        // Routes a success through mInternalAdListener so it follows the same show path as a real
        // load; without an mShowingAd nothing happens.
        if (mInternalAdListener != null && mShowingAd != null) {
            mInternalAdListener.onAdLoaded(mShowingAd.getAdEventParams());
        }
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        this.showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        Logger.log(TAG, "show ad for " + getAdUnitName());
        // Container and placement are stored and mShouldShow set before any check, so later load
        // callbacks can still show the ad.
        mAdContainer = adContainer;
        mShowPlacement = showPlacement;
        getOxPlacementParams().setExtraInfo(showPlacement);
        mShouldShow = true;
        tryRefreshAd();
        // With a null container, mShouldShow still stays true, and later attempts are logged as
        // blocked_no_container by showBannerAd.
        if (adContainer == null) {
            trackBannerShowState(SHOW_STATE_BLOCKED_NO_CONTAINER);
            this.mOxStrategy.handleShowResult("Ad Container Not Found",
                    getOxPlacementParams(), isReady());
            return;
        }
        // A null reason is reported when the banner is ready; otherwise the show waits for a load
        // callback, after the pending state is logged.
        this.mOxStrategy.handleShowResult(isReady() ? null : "Ad Not Ready",
                getOxPlacementParams(), isReady());
        if (!isReady()) {
            trackBannerShowState(SHOW_STATE_PENDING_NOT_READY);
        }
        tryShowAd();
    }

    /**
     * Stores the placement as extra info and logs the show event with the banner's params.
     */
    public void onAdShow(String showPlacement, AdEventParams adEventParams) {
        getOxPlacementParams().setExtraInfo(showPlacement);
        AdEvents.logAdShowing(getOxPlacementParams(), adEventParams);
    }

    @Override
    public void cancelShow() {
        mShouldShow = false;
        if (mCurrentShowingType == ShowingType.BANNER && mShowingAd != null) {
            mShowingAd.hidAd();
        } else if (mCurrentShowingType == ShowingType.NATIVE && mNativeAdHelper != null) {
            mNativeAdHelper.hidAd();
        }
        if (mShowingAd != null) {
            mShowingAd.destroyAd();
            mShowingAd = null;
            mBannerReady = false;
            mHasLoadedBanner = false;
        }
        if (mNativeAdHelper != null) {
            mNativeAdHelper.destroyAd();
            mNativeAdHelper = null;
            mNativeReady = false;
        }
        mCurrentShowingType = ShowingType.NONE;
        Logger.log(TAG, "Cancel show and destroy ads for " + getAdUnitName());
    }

    @Override
    @CallSuper
    public void destroyAd() {
        super.destroyAd();
        if (mShowingAd != null) {
            mShowingAd.destroyAd();
            mShowingAd = null;
        }
        if (mNativeAdHelper != null) {
            mNativeAdHelper.destroyAd();
            mNativeAdHelper = null;
        }
        mShouldShow = false;
        mCurrentShowingType = ShowingType.NONE;
        mBannerReady = false;
        mHasLoadedBanner = false;
        mNativeReady = false;
    }

    @Override
    public void removeFromAdHelpers(String adUnitName) {
        // Removes by name when that name maps to this manager. Otherwise it removes one entry
        // whose value is this manager, found through the values view.
        if (adUnitName != null && this == mAdHelpers.get(adUnitName)) {
            mAdHelpers.remove(adUnitName);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    /**
     * Only affects banners created afterwards in createOxAd.
     */
    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    public void setAdListener(BannerAdListener adListener) {
        this.mAdListener = adListener;
    }

    @Override
    public boolean isReady() {
        return mBannerReady;
    }

    @Override
    public void stopAutoRefresh() {
        mAutoRefresh = false;
        if (mShowingAd != null) {
            mShowingAd.stopAutoRefresh();
        }
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        if (mShowingAd != null) {
            mShowingAd.startAutoRefresh();
        }
    }

    @Override
    public void hidAd() {
        mShouldShow = false;
        if (mCurrentShowingType == ShowingType.BANNER && mShowingAd != null) {
            mShowingAd.hidAd();
        } else if (mCurrentShowingType == ShowingType.NATIVE && mNativeAdHelper != null) {
            mNativeAdHelper.hidAd();
        }
        mCurrentShowingType = ShowingType.NONE;
    }

    @Override
    public void onBackOxAd(AbstractAd adObtain) {
        if (adObtain instanceof BannerAd) {
            BannerAd bannerAd = (BannerAd) adObtain;
            if (mShowingAd != bannerAd) {
                mHasLoadedBanner = bannerAd.isReady();
            }
            mShowingAd = bannerAd;
            tryRefreshAd();
        }
    }

    @Override
    public AbstractAd createOxAd(String adChannel, IdConfig adIdConfig) {
        AbstractAd bannerAd = super.createOxAd(adChannel, adIdConfig);
        if (bannerAd instanceof OxMaxBannerAd) {
            OxMaxBannerAd maxAd = (OxMaxBannerAd) bannerAd;
            maxAd.setAdaptive(mAdaptive);
            maxAd.setAutoRefresh(mAutoRefresh);
        } else if (bannerAd instanceof OxAdmobBannerAd) {
            OxAdmobBannerAd admobAd = (OxAdmobBannerAd) bannerAd;
            admobAd.setAdaptive(mAdaptive);
        }
        return bannerAd;
    }
}
