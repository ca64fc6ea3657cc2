/*
 * Abstract base for banner ads that picks its concrete subclass from the persisted mediation
 * platform, wraps BaseAdHelper's load and show with restriction checks, and records each step
 * through AdEventUtil. mInternalAdListener is the adapter for network callbacks. It updates the
 * inherited status fields (mAdStatus, mErrorCode, mNetworkName, mCreativeId, mRequestTimestamp),
 * tracks the event and forwards it to the app's BannerAdListener. Most tracking and forwarding
 * happen only while a client listener is set, so setAdListener should come before loadAd.
 * destroyAd clears that listener. Subclasses overriding the @CallSuper methods must call super to
 * keep the tracking.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventListener;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;

public abstract class OxBannerAdHelper extends BaseAdHelper implements IBannerAd{

    private static final String TAG = "OxBannerAd";

    private BannerAdListener mAdListener;

    /**
     * Defaults to true and is only stored here for subclasses to read.
     */
    protected boolean mAdaptive = true;

    /**
     * Platform 0 gives PrimaryBannerAdHelper; every other value, including 1, gives
     * AdmobBannerAdHelper. It reads the persisted platform, so initialize or a platform switch
     * should have run first.
     */
    public static OxBannerAdHelper createAd(Activity activity, String adunit) {
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new PrimaryBannerAdHelper(activity, adunit);
        } else {
            return new AdmobBannerAdHelper(activity, adunit);
        }
    }

    public OxBannerAdHelper(Activity activity, String adunit) {
        super(activity, adunit);
    }

    /**
     * 不设置时默认为adaptive
     */
    public void setAdaptive(boolean adaptive) {
        this.mAdaptive = adaptive;
    }

    /**
     * 当展示受限时，客户端调用showAd,此方法回调到广告事件统计
     *
     * @param errorMsg 错误原因
     */
    public void onClientShowingLimitation(@NonNull String errorMsg) {
        onClientShowingLimitation(null, errorMsg);
    }

    /**
     * 当展示受限时，客户端调用showAd,此方法回调到广告事件统计
     *
     * @param placement     广告请求的位置名称
     * @param errorMsg 错误原因
     */
    public void onClientShowingLimitation(@Nullable String placement,
                                          @NonNull String errorMsg) {
        // The message is extended through appendLimitation only when no ad is ready; duration is
        // measured from mLastShowFailedTimestamp.
        if (!isReady()) {
            errorMsg = appendLimitation(errorMsg);
        }
        long duration = getDuration(mLastShowFailedTimestamp);
        boolean isLoaded = isReady();
        String reason = mErrorCode;//for log this attached error code if show failed
        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, errorMsg,
                duration, isLoaded, mTag, reason);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String errorMsg) {
        // Unlike onClientShowingLimitation, only the exact message "Ad Not Ready" is extended; the
        // show event is tracked before the base class handles the call.
        if ("Ad Not Ready".equals(errorMsg)) {
            errorMsg = appendLimitation(errorMsg);
        }
        long duration = getDuration(mLastShowFailedTimestamp);
        boolean isLoaded = isReady();
        String reason = mErrorCode;//for log this attached error code if show failed
        AdEventUtil.trackAdShowEvent("banner", getPlacementName(), placement, errorMsg,
                duration, isLoaded, mTag, reason);
        super.clientInvokingShowAd(placement, errorMsg);
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        // A restricted load stops before super.loadAd, so no request event is tracked, and
        // callLoadRestrict reports the failure.
        if (AdRestrictManager.getInstance().isRestricted("banner")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        super.loadAd(placement);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean isCache) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        // mTag is the request's timestamp, passed to every later tracking call so load, show,
        // click and close events share it; it is a separate currentTimeMillis read, so it may
        // differ from mRequestTimestamp by a millisecond.
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("banner", mAdUnitIds.toString(), placement, mTag);
    }

    public void callLoadRestrict() {
        final String reason = "Ad Load Restrict";
        // Without a listener a load restriction is neither tracked nor reported.
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, reason,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, reason);
        }
    }

    public void callShowRestrict() {
        final String reason = "Ad Show Restrict";
        // The show event is always tracked, but the load-failed event and onAdDisplayFailed only
        // happen when a listener is set.
        long duration = getDuration(mLastShowFailedTimestamp);
        boolean isLoaded = isReady();
        String attachedError = mErrorCode;//for log this attached error code if show failed
        AdEventUtil.trackAdShowEvent("banner", adUnitId, placement, reason, duration,
                isLoaded, mTag, attachedError);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), placement, reason,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, reason);
        }
    }


    /**
     * 展示广告
     */
    @CallSuper
    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        AdLogger.log(TAG, "show ad for " + adUnitId);
        // Stored first so the showing event records it; this method only tracks, and subclasses
        // place the view.
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("banner", getPlacementName(), mShowPlacement, mNetworkName, mCreativeId,
                mTag,adUnitId);
    }


    public void setAdListener(BannerAdListener adListener) {
        this.mAdListener = adListener;
    }


    /**
     * 移除广告,释放内存
     */
    @CallSuper
    @Override
    public void destroyAd() {
        // The listener is cleared after the base teardown, so later internal callbacks reach no
        // client and track nothing.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }


    protected AdEventListener mInternalAdListener = new AdEventListener() {
        @Override
        public void onLoaded(String placement, String PlacementAlias, long loadDuration, String format,
                             String networkName, String networkPlacement, int precision,
                             long adRevenue, String creativeId, double value) {
            AdLogger.log(TAG, "Ad loaded for " + placement);
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // A success clears the saved error code and restarts mRequestTimestamp, so later
            // failure durations are measured from this load.
            mErrorCode = "";
            mRequestTimestamp = System.currentTimeMillis();

            if (mAdListener != null) {
                AdEventUtil.trackAdLoadedEvent("banner", getPlacementName(), PlacementAlias,
                        loadDuration, format, networkName, networkPlacement, precision,
                        adRevenue, creativeId, value, mTag);
                mAdListener.onAdLoaded();
            }
            // Checked even without a client listener, so a banner can be hidden right after its
            // loaded callback fired.
            if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
                hidAd();
                AdEventUtil.trackAdMemoryLimitedEvent("banner", getPlacementName(), PlacementAlias, mTag);
            }
        }

        @Override
        public void onLoadFailed(String placement, String errorCode, String errorMsg,
                                 String PlacementAlias, long timestamp) {
            AdLogger.log(TAG, "Ad failed to load for " + placement + ", error info: " + errorMsg);
            mAdStatus = "Ad load failed";
            // Kept so later show events can attach this code as their reason.
            mErrorCode = errorCode;
            mRequestTimestamp = System.currentTimeMillis();
            if (mAdListener != null) {
                AdEventUtil.trackAdLoadFailedEvent("banner", getPlacementName(), PlacementAlias,
                        errorMsg, timestamp, mTag);
                mAdListener.onAdLoadFailed(getPlacementName(), errorMsg);
            }
        }

        @Override
        public void onDisplayed(String placement, String PlacementAlias, String format,
                                String networkName, String networkPlacement, int precision,
                                long timestamp, String adRevenue, double value) {
            AdLogger.log(TAG, "Ad displayed for " + placement);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                AdEventUtil.trackAdImpressionEvent("banner", getPlacementName(), PlacementAlias,
                        format, networkName, networkPlacement, precision, timestamp,
                        adRevenue, value, mTag);
                mAdListener.onAdDisplayed();
            }
        }

        @Override
        public void onShowFailed(String placement, String errorMsg, String PlacementAlias, String format,
                                 String networkName, String networkPlacement,
                                 int precision, String adRevenue, long timestamp) {
            // A show failure changes no status field; it is only tracked and forwarded when a
            // listener exists.
            if (mAdListener != null) {
                AdEventUtil.trackAdShowFailedEvent("banner", getPlacementName(), PlacementAlias,
                        format, networkName, networkPlacement, precision, adRevenue,
                        errorMsg, timestamp, mTag);
                mAdListener.onAdDisplayFailed(getPlacementName(), errorMsg);
            }
        }


        @Override
        public void onClicked(String placement, String PlacementAlias, String networkName,
                              String format, String networkPlacement, int precision,
                              String adRevenue, double value) {
            AdLogger.log(TAG, "Ad clicked for " + placement);
            if (mAdListener != null) {
                AdEventUtil.trackAdClickEvent("banner", getPlacementName(), PlacementAlias,
                        networkName, format, networkPlacement, precision, adRevenue,
                        value, mTag);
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
        public void onClosed(String placement, String PlacementAlias, String format,
                             String networkName, String networkPlacement, int precision,
                             long timestamp, String adRevenue, double value, long showDuration) {
            if (mAdListener != null) {
                AdEventUtil.trackAdCloseEvent("banner", getPlacementName(), PlacementAlias,
                        format, networkName, networkPlacement, precision, timestamp,
                        adRevenue, value, showDuration, mTag);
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
}
