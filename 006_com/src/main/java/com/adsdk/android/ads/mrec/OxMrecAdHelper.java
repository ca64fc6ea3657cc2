/*
 * Base for MREC ads that turns callbacks from a platform-specific subclass into analytics events
 * and calls on a client MrecAdListener. createAd chooses the subclass by mediation platform.
 * loadAd first checks AdRestrictManager and then delegates to BaseAdHelper. loadAdInternal stamps
 * mTag, which every later event carries so they can be correlated. The internal listener records
 * status, error code, network and creative, and the show and restriction events read these back
 * later. destroyAd clears the client listener, after which most callbacks neither track nor
 * forward anything.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLifecycle;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

public abstract class OxMrecAdHelper extends BaseAdHelper implements IBannerAd {
    private static final String TAG = "OxMrecAd";

    /**
     * Null until setAdListener is called and again after destroyAd; while null, most callbacks
     * skip both event tracking and forwarding.
     */
    private MrecAdListener mAdListener;

    public OxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Platform value 0 selects MaxMrecAdHelper, and any other value selects MediatedMrecAd.
     */
    public static OxMrecAdHelper createAd(Activity activity, String adUnitId) {
        return OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0 ?
                new MaxMrecAdHelper(activity, adUnitId) : new MediatedMrecAd(activity, adUnitId);
    }

    /**
     * Subclasses register this with their underlying ad, so every lifecycle signal passes through
     * here before reaching the client.
     */
    protected AdLifecycle mInternalAdListener = new AdLifecycle() {
        @Override
        public void onAdLoaded(String adUnitId, String placementId, long requestDuration, String networkPlacement, String networkName, String format, int sourceType, long revenuePrecise, String creativeId, double value) {
            AdLog.logDebug(TAG, "Ad loaded for " + adUnitId);
            // Kept so that showAd can report which network and creative are being shown.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // Clears the code left by an earlier failure, so later show events carry an empty
            // code.
            mErrorCode = "";

            if (mAdListener != null) {
                AdEventUtil.trackAdLoadedEvent("mrec", getPlacementName(), placementId, requestDuration, networkPlacement,
                        networkName, format, sourceType, revenuePrecise, creativeId, value, mTag);

                mAdListener.onAdLoaded();
            }
            // Runs even when no client listener is set; if the limit is hit, the loaded ad is
            // hidden after the client has been told it loaded.
            if(OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("mrec", getPlacementName(), placementId, mTag);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String errorCode, String errorMessage, String placementId, long duration) {
            AdLog.logDebug(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            mErrorCode = errorCode;

            if (mAdListener != null) {
                AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placementId, errorMessage, duration, mTag);
                // Reports the whole mAdUnitIds collection as a string, not the single unit id
                // passed to the callback.
                mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
            }
        }

        @Override
        public void onAdDisplayed(String adUnitId, String placementId, String networkType, String networkName, String creativeId, int monetizationType, long revenue, String sdkVersion, double ecpm) {
            AdLog.logDebug(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                AdEventUtil.trackAdImpressionEvent("mrec", getPlacementName(), placementId, networkType, networkName, creativeId,
                        monetizationType, revenue, sdkVersion, ecpm, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdDisplayFailed(String adUnitId, String errorMessage, String placementId, String networkName, String networkType, String creativeId, int monetizationType, String sdkVersion, long revenue) {
            if (mAdListener != null) {
                AdEventUtil.trackAdShowFailedEvent("mrec", getPlacementName(), placementId, networkName, networkType, creativeId,
                        monetizationType, sdkVersion, errorMessage, revenue, mTag);

                mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
            }
        }

        @Override
        public void onAdClicked(String adUnitId, String placementId, String networkType, String networkName, String creativeId, int monetizationType, String sdkVersion, double ecpm) {
            AdLog.logDebug(TAG, "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("mrec", getPlacementName(), placementId, networkType, networkName, creativeId,
                        monetizationType, sdkVersion, ecpm, mTag);
                mAdListener.onAdClicked();
            }
        }

        // The open, expand and collapse callbacks only forward to the client and track no event.
        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed(String adUnitId, String placementId, String networkType, String networkName, String creativeId, int monetizationType, long revenue, String sdkVersion, double ecpm, long displayTime) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("mrec", getPlacementName(), placementId, networkType, networkName, creativeId,
                        monetizationType, revenue, sdkVersion, ecpm, displayTime, mTag);
                mAdListener.onAdClosed();
            }
        }

        @Override
        public void onAdExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }
    };

    public void onClientShowingLimitation(@androidx.annotation.NonNull String message) {
        // Same as the two-argument form, with no show placement.
        onClientShowingLimitation(null, message);
    }

    public void onClientShowingLimitation(@androidx.annotation.Nullable String showPlacement, @androidx.annotation.NonNull String message) {
        // The limitation text is appended only when the ad is not ready.
        message  = isReady() ? message: appendLimitation(message);
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), showPlacement, message,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    /**
     * 调用方主动触发显示广告
     */
    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String showPlacement, @Nullable String message) {
        // Only the exact message "Ad Not Ready" gets the limitation text appended; any other
        // message is tracked unchanged.
        if("Ad Not Ready".equals(message)){
            message = appendLimitation(message);
        }
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), showPlacement, message,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        // Annotated CallSuper, so overrides must call this method to keep the show event tracked.
        super.clientInvokingShowAd(showPlacement, message);
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String source) {
        // When canLoadAd("mrec") returns true, the load stops here and is reported as restricted;
        // otherwise BaseAdHelper handles it.
        if (AdRestrictManager.getInstance().canLoadAd("mrec")) {
            AdLog.logDebug(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        super.loadAd(source);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String source, boolean isFromStart) {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        // Both fields come from the clock at request time, and mTag then serves as the correlation
        // id for every event of this load.
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("mrec", getPlacementName(), source, mTag);
    }

    @Override
    @CallSuper
    public void showAd(ViewGroup viewGroup, String showPlacement) {
        AdLog.logDebug(TAG, "show ad for " + adUnitId);
        // Stored so the show placement stays available after this call.
        mShowPlacement = showPlacement;
        AdEventUtil.trackAdShowingEvent("mrec", getPlacementName(), showPlacement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(MrecAdListener listener) {
        mAdListener = listener;
    }

    /**
     * Reports a restriction as a load failure, timed from the last request; nothing is tracked or
     * sent when no listener is set.
     */
    public void callLoadRestrict() {
        final String errMsg = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement, errMsg,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errMsg);
        }
    }

    public void callShowRestrict() {
        final String errorMsg = "Ad Show Restrict";
        // This show event is tracked even with no listener, while the failure event and the
        // display-failed callback below need one.
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, errorMsg,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement, errorMsg,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorMsg);
        }
    }

    @Override
    @CallSuper
    public void destroyAd() {
        // Super runs first, then the listener is dropped, so callbacks arriving later are neither
        // tracked nor forwarded.
        super.destroyAd();
        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }
}
