/*
 * Base helper for MREC ads that turns mediation callbacks into status fields, analytics events and
 * MrecAdListener calls. createAd returns a MAX or AdMob subclass depending on the mediation
 * platform reported by OxAdSdkManager. Overrides of the @CallSuper methods must call through,
 * since those methods set the request timestamp, the mTag correlation value and the showing event.
 * mTag is set on each load request and then sent with every request, load, impression, click,
 * close and show event. Most events are tracked only while a listener is set, so destroyAd, which
 * clears it, also stops that tracking.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.admob.InternalAdListener;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

public abstract class OxMrecAdHelper extends BaseAdHelper implements IBannerAd {

    private static final String TAG = "OxMrecAd";

    /**
     * Every callback except onAdOpened, onExpanded and onCollapsed writes to shared status fields
     * or tracks an event, and every listener call is guarded by a null check on mAdListener.
     */
    protected InternalAdListener mInternalAdListener = new InternalAdListener() {

        @Override
        public void onLoaded(String adUnitId, String network, long latencyMillis, String networkAdUnitId, String networkName, String format, int revenuePrecision, long revenueMicros, String creativeId, double revenue) {
            AdLogger.log(TAG, "Ad loaded for " + adUnitId);

            // Kept so that showAd can report the network and creative of the last loaded ad in its
            // showing event.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // Cleared so that later show events no longer carry the error recorded by an earlier
            // failed load.
            mErrorCode = "";

            if (mAdListener != null) {
                AdEventUtil.trackAdLoadedEvent("mrec", getPlacementName(), network, latencyMillis,
                        networkAdUnitId, networkName, format, revenuePrecision, revenueMicros, creativeId, revenue, mTag);
                mAdListener.onAdLoaded();
            }

            // Runs after the listener has already been told the ad loaded, so a memory-limited ad
            // is hidden right after a success callback; this event is tracked even when no
            // listener is set.
            if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("mrec", getPlacementName(), network, mTag);
            }
        }

        @Override
        public void onLoadFailed(String adUnitId, String networkName, String errorMessage, String network, long latencyMillis) {
            AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            // The networkName argument is stored as mErrorCode, and the show-tracking methods
            // below report it.
            mErrorCode = networkName;
            if (mAdListener != null) {
                AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), network, errorMessage, latencyMillis, mTag);
                // The listener receives the whole unit id collection as a string rather than the
                // single adUnitId of this callback.
                mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
            }
        }

        @Override
        public void onDisplayed(String adUnitId, String networkName, String networkAdUnitId, String networkId, String format, int revenuePrecision, long revenueMicros, String creativeId, double revenue) {
            AdLogger.log(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                AdEventUtil.trackAdImpressionEvent("mrec", getPlacementName(), networkName, networkAdUnitId, networkId,
                        format, revenuePrecision, revenueMicros, creativeId, revenue, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onShowFailed(String networkName, String message, String adUnitId, String format, String networkAdUnitId, String creativeId, int revenuePrecision, String revenue, long latencyMillis) {
            if (mAdListener != null) {
                AdEventUtil.trackAdShowFailedEvent("mrec", getPlacementName(), adUnitId, format, networkAdUnitId,
                        creativeId, revenuePrecision, revenue, message, latencyMillis, mTag);
                mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), message);
            }
        }

        @Override
        public void onClicked(String adUnitId, String networkName, String networkAdUnitId, String networkId, String format, int revenuePrecision, String creativeId, double revenue) {
            AdLogger.log(TAG, "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("mrec", getPlacementName(), networkName, networkAdUnitId,
                        networkId, format, revenuePrecision, creativeId, revenue, mTag);
                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onClosed(String adUnitId, String networkName, String networkAdUnitId, String networkId, String format, int revenuePrecision, long revenueMicros, String creativeId, double revenue, long latencyMillis) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("mrec", getPlacementName(), networkName, networkAdUnitId,
                        networkId, format, revenuePrecision, revenueMicros, creativeId, revenue, latencyMillis, mTag);
                mAdListener.onAdClosed();
            }
        }

        @Override
        public void onExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }
    };
    /**
     * Null until setAdListener is called and cleared again by destroyAd; while it is null the
     * callbacks above neither notify anyone nor track most events.
     */
    private MrecAdListener mAdListener;

    public OxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * The platform is read once per call, so a created helper keeps its mediation type even if the
     * setting changes later.
     */
    public static OxMrecAdHelper createAd(Activity activity, String adUnitId) {
        // 0 selects MAX mediation, any other value selects AdMob mediation.
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (mediationPlatform == 0) {
            return new MaxMrecAdHelper(activity, adUnitId);
        } else {
            return new AdMobMrecAdHelper(activity, adUnitId);
        }
    }

    /**
     * Applicable for the scenario where client fails due to invoking Show ad with insufficient show capacity
     *
     * @param adShowConfigScene limitation reason for the above usage scenario
     */
    public void onClientShowingLimitation(@NonNull String adShowConfigScene) {
        // Delegates with a null placement, which is passed through to the show event.
        onClientShowingLimitation(null, adShowConfigScene);
    }

    /**
     * Applicable for the scenario where client fails due to invoking Show ad with insufficient show capacity
     *
     * @param placement        placement for the above usage scenario
     * @param limitationReason reason for the above usage scenario
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String limitationReason) {
        // This only tracks a show event and never reaches super.clientInvokingShowAd. When no ad
        // is ready the reason is first passed through appendLimitation.
        if (!isReady()) {
            limitationReason = appendLimitation(limitationReason);
        }
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, limitationReason,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String limitationReason) {
        // Only the exact reason "Ad Not Ready" is passed through appendLimitation; any other
        // reason, including null, is tracked unchanged. Tracking happens before super, so the
        // event records isReady() as it was before the base class acts.
        if ("Ad Not Ready".equals(limitationReason)) {
            limitationReason = appendLimitation(limitationReason);
        }
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, limitationReason,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, limitationReason);
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        // A restricted load returns here without calling super.loadAd, so no request event is
        // tracked and the caller sees a load failure through callLoadRestrict instead.
        if (AdRestrictManager.getInstance().isRestricted("mrec")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        super.loadAd(placement);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean isLoadOld) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        // mRequestTimestamp is the base for getDuration in the restrict failure events. mTag takes
        // a separate millisecond reading and serves as the id that links this request's later
        // events.
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("mrec", getPlacementName(), placement, mTag);
    }

    /**
     * Both the failure event and the callback happen only when a listener is set; the callback
     * reports the single adUnitId, not the id list used by onLoadFailed.
     */
    public void callLoadRestrict() {
        String message = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement,
                    message, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, message);
        }
    }

    /**
     * The show event is always tracked. The following failure event and onAdDisplayFailed happen
     * only when a listener is set.
     */
    public void callShowRestrict() {
        String message = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("mrec", getPlacementName(), placement, message,
                getDuration(mLastShowFailedTimestamp),
                isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("mrec", getPlacementName(), placement,
                    message, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, message);
        }
    }

    @Override
    @CallSuper
    public void showAd(ViewGroup viewGroup, String showingScene) {
        AdLogger.log(TAG, "show ad for " + adUnitId);
        // The showing event uses mNetworkName and mCreativeId from the most recent successful
        // load; before any load they hold whatever the base class initialised.
        mShowPlacement = showingScene;
        AdEventUtil.trackAdShowingEvent("mrec", getPlacementName(), showingScene, mNetworkName,
                mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(MrecAdListener adListener) {
        this.mAdListener = adListener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // The listener is cleared after super.destroyAd, so late callbacks from the mediation SDK
        // are no longer forwarded and, apart from the memory-limit event, no longer tracked.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }
}
