/*
 * Shared base for banner ads: createAd picks a Max-backed or alternate-platform subclass from the
 * stored mediation platform, and mInternalAdListener is the AdStateCallback exposed to subclasses
 * for network results. That callback updates the status, error code, network and creative fields
 * held by BaseAdHelper, tracks an analytics event through AdEventUtil and forwards to the app's
 * BannerAdListener when one is set. A load goes from loadAd through a restriction check to the
 * base class, and loadAdInternal stamps a fresh mTag that ties the request event to later load,
 * show, click and close events. destroyAd clears the app listener, after which callbacks still
 * update state but no longer notify the app.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdStateCallback;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

/**
 * Base class for banner ads.
 */
public abstract class OxBannerAdHelper extends BaseAdHelper implements IBannerAd
{
    private static final String TAG = "OxBannerAd";

    private BannerAdListener mAdListener;

    protected boolean mAdaptive = true;

    /**
     * Nearly every callback below tracks its event only when an app listener is set, so tracking
     * stops after destroyAd; the load callbacks also refresh mRequestTimestamp.
     */
    protected AdStateCallback mInternalAdListener = new AdStateCallback() {
        @Override
        public void onAdLoadSuccess(final String adFormat, final String adUnitId , long duration, final String revenueMode, final String network, final String requestCount,
                                    final int placementCount, final long loadingTime, final String adId, final double ltvRevenue) {
            AdLog.logDebug(TAG, "Ad loaded for " + adFormat);

            // Save networkName and creativeId
            mNetworkName = network;
            // Kept so showAd can attach the network and creative of the last successful load to
            // its showing event.
            mCreativeId = adId;

            mAdStatus = "Ad load success";

            // Cleared on success so later show events do not report the previous failure's error
            // code.
            mErrorCode = "";
            mRequestTimestamp = System.currentTimeMillis();

            if (mAdListener != null){
                AdEventUtil.trackAdLoadedEvent("banner", getPlacementName(), adUnitId, duration, revenueMode, network, requestCount, placementCount, loadingTime, adId, ltvRevenue, mTag);
                mAdListener.onAdLoaded();
            }

            // Runs even without a listener: when the banner memory limit is reached the freshly
            // loaded banner is hidden through hidAd and a limited event is tracked.
            if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("banner", getPlacementName(), adUnitId, mTag);
            }
        }

        @Override
        public void onAdLoadFailure(final String adUnitId, final String errorCode, final String errorInfo, final String network, long loadingTime) {
            AdLog.logDebug(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
            mAdStatus = "Ad load failed";

            mErrorCode = errorCode;
            mRequestTimestamp = System.currentTimeMillis();

            if (mAdListener != null){
                AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), network, errorInfo, loadingTime, mTag);
                // The app receives the placement name here, while callLoadRestrict passes adUnitId
                // in the same position.
                mAdListener.onAdLoadFailed(getPlacementName(), errorInfo);
            }
        }

        @Override
        public void onAdImpression(final String adFormat, final String revenueMode, final String network, final String placement, final String requestCount,
                                   final int placementCount, final long loadingTime, final String adId, final double ltvRevenue) {
            AdLog.logDebug(TAG, "Ad displayed for " + adFormat);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null){
                AdEventUtil.trackAdImpressionEvent("banner", getPlacementName(), revenueMode, network, placement, requestCount, placementCount, loadingTime, adId, ltvRevenue, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdShowFailure(final String adFormat, String placement, String networkClassName, String networkPlacement, String revenueMode, String requestCount, int attempts,
                                    String ext1, long duration) {
            if (mAdListener != null){
                AdEventUtil.trackAdShowFailedEvent("banner", getPlacementName(), networkClassName, networkPlacement, revenueMode, requestCount, attempts, ext1, placement, duration, mTag);
                mAdListener.onAdDisplayFailed(getPlacementName(), placement);
            }
        }

        @Override
        public void onAdClick(final String adFormat, final String placement, String networkClassName, final String networkPlacement, final String revenueMode,
                              int attempts, final String adId, final double ltvRevenue) {
            AdLog.logDebug(TAG, "Ad clicked for " + adFormat);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("banner", getPlacementName(), placement, networkClassName, networkPlacement, revenueMode, attempts, adId, ltvRevenue, mTag);
                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null){
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdClose(String adFormat, String placement, String placementname, String networkClassName, String revenueMode, int attempts, long loadingTime, String adId, double ltvRevenue, long duration) {
            if (mAdListener != null){
                AdEventUtil.trackAdCloseEvent("banner", getPlacementName(), placement, placementname, networkClassName, revenueMode, attempts, loadingTime, adId, ltvRevenue, duration, mTag);
                mAdListener.onAdClosed();
            }
        }

        // The ready and unavailable states reach the app as expanded and collapsed.
        @Override
        public void onAdReady() {
            if (mAdListener != null){
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdUnavailable() {
            if (mAdListener != null){
                mAdListener.onAdCollapsed();
            }
        }
    };

    public static OxBannerAdHelper createAd(Activity activity, String adUnitId)
    {
        // Platform 0 is the value OxAdSdkManager maps to MaxAdSdkManager; every other stored value
        // gets the alternate helper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new MaxBannerAdHelper(activity, adUnitId);
        } else {
            return new AlternatePlatformBannerAdHelper(activity, adUnitId);
        }
    }

    public OxBannerAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Sets whether the banner is adaptive.
     *
     * @param isAdaptive
     */
    public void setAdaptive(boolean isAdaptive) {
        this.mAdaptive = isAdaptive;
    }

    public void onClientShowingLimitation(@NonNull String message)
    {
        // Delegates with a null placement.
        onClientShowingLimitation(null, message);
    }

    public void onClientShowingLimitation(@Nullable final String placement, @NonNull String message) {
        // Only a not-ready ad has its message passed through appendLimitation; a ready ad logs the
        // message unchanged.
        if (!isReady()) {
            message = appendLimitation(message);
        }

        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, message,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable final String placement, @Nullable final String statue)
    {
        String newStatus = statue;
        // Calling equals on the literal tolerates a null status, and only the exact text "Ad Not
        // Ready" is extended.
        if ("Ad Not Ready".equals(newStatus)) {
            newStatus = appendLimitation(statue);
        }

        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, newStatus,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);

        // The base class receives the same status text that was just tracked.
        super.clientInvokingShowAd(placement, newStatus);
    }

    /**
     * Load Ad from ad network.
     */
    public void loadAd() {
        // Loads with a null placement.
        loadAd(null);
    }

    /**
     * Load Ad from ad network.
     */
    @Override
    public void loadAd(final String placement)
    {
        // On this branch callLoadRestrict reports a failed load and the base-class load is
        // skipped, so no request event is tracked and the failure reuses the previous request's
        // mTag and timestamp.
        if (AdRestrictManager.getInstance().canLoadAd("banner")) {
            // cannot load
            AdLog.logDebug(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }

        super.loadAd(placement);
    }

    @Override
    @CallSuper
    public void loadAdInternal(final String placement, final boolean isOverride)
    {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);

        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        // mTag is a second millisecond timestamp taken right after mRequestTimestamp, so the two
        // values can differ slightly; events from this request pass it as their shared key.
        mTag = System.currentTimeMillis();
        // The request event logs mAdUnitIds through toString, where other events use
        // getPlacementName or adUnitId.
        AdEventUtil.trackAdRequestEvent("banner", mAdUnitIds.toString(), placement, mTag);
    }

    public void callLoadRestrict() {
        String status = "Ad Load Restrict";

        // With no listener set, the load restriction is neither tracked nor reported.
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, status,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, status);
        }
    }

    public void callShowRestrict() {
        String status = "Ad Show Restrict";

        // This show event is tracked whether or not a listener is set, and it logs adUnitId where
        // other show events use getPlacementName.
        AdEventUtil.trackAdShowEvent("banner", adUnitId, placement, status,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);

        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, status,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, status);
        }
    }

    /**
     * Display Ad
     * @param container ad container of Ad
     * @param placement
     */
    @Override
    @CallSuper
    public void showAd(ViewGroup container, String placement)
    {
        AdLog.logDebug(TAG, "show ad for " + adUnitId);

        // Subclass overrides are marked @CallSuper, so this stores the show placement and logs the
        // showing event with the saved network and creative.
        this.mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("banner", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Set the ad listener for Ad
     * @param adListener the ad listener
     */

    public void setAdListener(BannerAdListener adListener) {
        this.mAdListener = adListener;
    }

    /**
     * Destroy Ad
     */
    @Override
    @CallSuper
    public void destroyAd()
    {
        // The base class is torn down before the listener is cleared, so any callback raised
        // during super.destroyAd still reaches the app.
        super.destroyAd();

        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);

        mAdListener = null;

        // The status is reset to idle whatever the last callback set.
        mAdStatus = "Ad is idle";
    }
}
