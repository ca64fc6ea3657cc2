/*
 * Manages a banner slot per ad unit that can fall back to a native ad drawn in a banner layout.
 * createAd hands out one cached instance per ad unit id. loadAdInternal starts the banner load in
 * the base class and a parallel native load, and the two listeners set mBannerReady and
 * mNativeReady. showAd records the container and placement and sets mShouldShow; after that,
 * whichever ad is ready goes into the container, and a banner that loads later replaces a native
 * ad on screen. mCurrentShowingType records what is in the container, so hidAd and destroyAd undo
 * the right ad.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.AdmobBannerAd;
import com.adsdk.core.IdConfig;
import com.adsdk.core.MaxBannerAd;
import com.adsdk.core.ViewAdAdapter;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.prilaren.core.R;

import java.util.HashMap;
import java.util.List;

public class OxBannerAdManager extends AdHelper implements IBannerAd {
    private static final String TAG = "OxBannerAd";
    /**
     * Keyed by ad unit id; createAd reuses entries and removeFromAdHelpers drops them.
     */
    private static final HashMap<String, OxBannerAdManager> mAdHelpers = new HashMap<>(2);
    protected ViewAdAdapter mShowingAd;
    private String mShowPlacement;
    private ViewGroup mAdContainer;
    private OxNativeAdManager mNativeAdHelper;
    /**
     * What is currently placed in mAdContainer; NONE before any show and after hidAd or destroyAd.
     */
    private ShowingType mCurrentShowingType = ShowingType.NONE;
    /**
     * Set by showAd and cleared by hidAd and destroyAd; load callbacks only put an ad on screen
     * while this is true.
     */
    private boolean mShouldShow = false;
    private boolean mBannerReady = false;
    private boolean mNativeReady = false;
    /**
     * First native IdConfig found by loadNativeAdInternal; in this class it is read only for the
     * debug log.
     */
    private volatile IdConfig mNativeAdUnit;
    /**
     * Passed to MaxBannerAd, and decides in tryRefreshAd whether the current adapter reloads or is
     * destroyed.
     */
    private boolean mAutoRefresh = true;
    protected boolean mAdaptive = true;

    public OxBannerAdManager(Activity activity, String adUnitId) {
        super(activity, adUnitId, "banner");
        initAdListener();
    }

    /**
     * Prefers a loaded banner, then a loaded native ad; otherwise it still calls showBannerAd,
     * which returns early when there is no adapter or container. For example, if the banner failed
     * and native is ready, native is shown.
     */
    private void tryShowAd() {
        if (!mShouldShow) {return;}
        if (mBannerReady && mShowingAd != null) {
            showBannerAd();
        } else if (mNativeReady && mNativeAdHelper != null) {
            showNativeAd();
        } else {
            showBannerAd();
        }
    }

    /**
     * Called on every showAd and whenever the base class hands back an adapter; with auto-refresh
     * off, the adapter is destroyed instead of reloaded.
     */
    private void tryRefreshAd() {
        if (mShowingAd == null) {return;}
        if (mAutoRefresh) {
            mShowingAd.reloadAd();
        } else {
            mShowingAd.destroyAd();
        }
    }

    /**
     * A repeated id returns the cached manager after giving it the new Activity, so settings such
     * as setAdaptive and the listener carry over.
     */
    public static OxBannerAdManager createAd(Activity activity, String adUnitId) {
        OxBannerAdManager ad = mAdHelpers.get(adUnitId);
        if (ad != null) {
            ad.updateActivity(activity);
        } else {
            ad = new OxBannerAdManager(activity, adUnitId);
            mAdHelpers.put(adUnitId, ad);
        }
        return ad;
    }

    /**
     * Gives the adapter a copy() of the placement params, logs the show through onAdShow, then
     * attaches the banner view to the container.
     */
    private void showBannerAd() {
        if (mAdContainer == null || mShowingAd == null) {return;}
        mCurrentShowingType = ShowingType.BANNER;
        mShowingAd.setPlacementParams(getOxPlacementParams().copy());
        onAdShow(mShowPlacement, mShowingAd.getMetrics2());
        AdLog.debug(TAG, "Show Banner, Revenue: " + mShowingAd.getScore() + ", AdUnitId: " + mShowingAd.getAdUnitId());
        mShowingAd.showInContainer(mAdContainer, mShowPlacement);
    }

    private void showNativeAd() {
        if (mAdContainer == null || mNativeAdHelper == null || !mNativeReady) {return;}
        mCurrentShowingType = ShowingType.NATIVE;
        mNativeAdHelper.showAd(mAdContainer, mShowPlacement);
    }

    /**
     * Does nothing unless native is what is showing; resetting to NONE lets the caller place the
     * banner next.
     */
    private void hideNativeAd() {
        if (mCurrentShowingType != ShowingType.NATIVE || mNativeAdHelper == null) {return;}
        mNativeAdHelper.hidAd();
        mCurrentShowingType = ShowingType.NONE;
    }

    /**
     * Queries configs with format native and the mediation platform as placement, uses only the
     * first entry, and returns silently if there is none. It then creates the native manager with
     * the native-banner layout binder and starts its load.
     */
    private void loadNativeAdInternal() {
        AdInfo adInfo = new AdInfo.AdInfoBuilder().setFormat("native")
                .setAdapterName(getOxPlacementParams().getAdapterName()).setAdUnitId(getAdUnitName())
                .setPlacement(OxAdSdkManager.getInstance().getMediationPlatform(mActivity)).build();
        List<IdConfig> nativeAdConfigs = OxAdConfigManager.getInstance().queryIdConfigs(adInfo);
        if (nativeAdConfigs == null || nativeAdConfigs.isEmpty()) {return;}
        IdConfig tempIdConfig = nativeAdConfigs.get(0);
        if (tempIdConfig == null) {return;}
        mNativeAdUnit = tempIdConfig;
        AdLog.debug("Request Native2BannerId : " + mNativeAdUnit.getId());
        mNativeAdHelper = OxNativeAdManager.createAd(mActivity, getAdUnitConfig(), getAdUnitName());
        mNativeAdHelper.setViewBinder(new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_banner_ad).setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body).setActionId(R.id.ad_action).build());
        mNativeAdHelper.setAdListener(mNativeAdListener);
        mNativeAdHelper.loadAd();
    }

    /**
     * Routes native callbacks into the manager's ready flags; a native display is reported to
     * mInternalAdListener with null ad info.
     */
    private final NativeAdListener mNativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            handleNativeAdLoaded();
        }

        @Override
        public void onAdDisplayed() {
            super.onAdDisplayed();
            if (mInternalAdListener != null) {mInternalAdListener.onAdDisplayed(null);}
        }

        @Override
        public void onAdLoadFailed(String s, String s1) {
            super.onAdLoadFailed(s, s1);
            handleNativeAdLoadFailed(s1);
        }
    };

    /**
     * Shows native only if a show was requested and the slot is empty, or if the banner was picked
     * without having loaded. For example, with mShouldShow true, type BANNER and mBannerReady
     * false, native takes over.
     */
    private void handleNativeAdLoaded() {
        AdLog.debug(TAG, "Native loaded");
        mNativeReady = true;
        if (mShouldShow && (mCurrentShowingType == ShowingType.NONE || (!mBannerReady && mCurrentShowingType == ShowingType.BANNER))) {
            showNativeAd();
        }
    }

    private void handleNativeAdLoadFailed(String s) {
        AdLog.debug(TAG, "Native failed to load, error: " + s);
        mNativeReady = false;
    }

    /**
     * Banner events arrive here from the adapters built in createOxAd; each one is passed to the
     * matching base-class handler.
     */
    public void initAdListener() {
        mInternalAdListener = new AdEventListener() {
            @Override
            public void onAdLoaded(AdInfo2 adInfo) {
                // The flag is set before any show attempt so that isReady and tryShowAd already
                // see the banner as loaded.
                mBannerReady = true;
                handleAdLoaded(adInfo);
                if (mShouldShow) {
                    // A loaded banner always wins: if native is showing, it is hidden and the
                    // banner is put in its place.
                    if (mCurrentShowingType == ShowingType.NATIVE) {
                        hideNativeAd();
                        showBannerAd();
                    } else if (mCurrentShowingType == ShowingType.NONE) {
                        showBannerAd();
                    }
                }
            }

            @Override
            public void onAdLoadFailed(AdInfo2 adInfo, int error, String msg) {
                mBannerReady = false;
                handleAdLoadFailed(adInfo, error, msg);
                // Retries only when nothing is on screen; tryShowAd then falls back to native if
                // it is ready.
                if (mShouldShow && mCurrentShowingType == ShowingType.NONE) {
                    tryShowAd();
                }
            }

            @Override
            public void onAdDisplayed(AdInfo2 adInfo) {
                handleAdDisplayed(adInfo);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 adInfo, int error, String msg) {
                handleAdDisplayFailed(adInfo, error, msg);
            }

            @Override
            public void onAdClicked(AdInfo2 adInfo) {
                handleAdClicked(adInfo);
            }

            @Override
            public void onAdClosed(AdInfo2 adInfo) {
                handleAdClosed(adInfo);
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String adUnitName) {
        super.loadAd(adUnitName);
    }

    /**
     * Every banner load request also triggers a fresh native lookup and load.
     */
    @Override
    @CallSuper
    public void loadAdInternal(String adUnitId, boolean random) {
        super.loadAdInternal(adUnitId, random);
        loadNativeAdInternal();
    }

    /**
     * Replays onAdLoaded with the current adapter's metrics; does nothing when no adapter has been
     * handed back yet.
     */
    @Override
    public void callAdLoadSuccess() {
        if (mInternalAdListener == null || mShowingAd == null) {return;}
        mInternalAdListener.onAdLoaded(mShowingAd.getMetrics2());
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    /**
     * tryRefreshAd runs before the container check, so a stored adapter is reloaded or destroyed
     * even when container is null; reportNotReady gets a null reason when the banner is ready.
     */
    @Override
    public void showAd(ViewGroup container, String placement) {
        AdLog.debug(TAG, "show ad for " + getAdUnitName());
        mAdContainer = container;
        mShowPlacement = placement;
        mShouldShow = true;
        tryRefreshAd();
        if (container == null) {
            mOxStrategy.reportNotReady("Ad Container Not Found", getOxPlacementParams(), isReady());
        } else {
            mOxStrategy.reportNotReady(isReady() ? null : "Ad Not Ready", getOxPlacementParams(), isReady());
            tryShowAd();
        }
    }

    /**
     * Overwrites the shared placement with this show's placement, null included, before logging.
     */
    @Override
    public void onAdShow(String placement, AdInfo2 adInfo2) {
        getOxPlacementParams().setPlacement(placement);
        AdEventLogger.logAdShowing(getOxPlacementParams(), adInfo2);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
        if (mShowingAd != null) {
            mShowingAd.release();
            mShowingAd = null;
        }
        if (mNativeAdHelper != null) {
            mNativeAdHelper.destroyAd();
            mNativeAdHelper = null;
        }
        mShouldShow = false;
        mCurrentShowingType = ShowingType.NONE;
        mBannerReady = false;
        mNativeReady = false;
    }

    @Override
    public void removeFromAdHelpers(String key) {
        if (key != null && this == mAdHelpers.get(key)) {
            mAdHelpers.remove(key);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    public void setAdListener(BannerAdListener listener) {
        mAdListener = listener;
    }

    @Override
    public boolean isReady() {
        // Reflects the banner only; a loaded native ad does not make this true.
        return mBannerReady;
    }

    @Override
    public void stopAutoRefresh() {
        // Turning refresh off destroys the current adapter right away rather than waiting for the
        // next show.
        mAutoRefresh = false;
        if (mShowingAd != null) {
            mShowingAd.destroyAd();
        }
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        if (mShowingAd != null) {
            mShowingAd.reloadAd();
        }
    }

    /**
     * A banner is kept by calling prepareAd instead of being destroyed; clearing mShouldShow stops
     * later load callbacks from showing it again.
     */
    @Override
    public void hidAd() {
        mShouldShow = false;
        if (mCurrentShowingType == ShowingType.BANNER && mShowingAd != null) {
            mShowingAd.prepareAd();
        } else if (mCurrentShowingType == ShowingType.NATIVE && mNativeAdHelper != null) {
            mNativeAdHelper.hidAd();
        }
        mCurrentShowingType = ShowingType.NONE;
    }

    @Override
    public void onBackOxAd(AdTaskBase adTaskBase) {
        if (adTaskBase instanceof ViewAdAdapter) {
            mShowingAd = (ViewAdAdapter) adTaskBase;
            tryRefreshAd();
        }
    }

    @Override
    public AdTaskBase createOxAd(String adUnitId, IdConfig ad) {
        if (!isNotMaxAd()) {
            return new MaxBannerAd(getOxPlacementParams(), ad, mActivity, mMaxExtraParameterMap, mInternalAdListener,
                    mAdaptive, mAutoRefresh);
        } else {
            return new AdmobBannerAd(getOxPlacementParams(), ad, mActivity, mMaxExtraParameterMap, mInternalAdListener, mAdaptive);
        }
    }

    public enum ShowingType {
        NONE, BANNER, NATIVE
    }
}
