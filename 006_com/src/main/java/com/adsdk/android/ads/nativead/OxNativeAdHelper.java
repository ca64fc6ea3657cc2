/*
 * Shared base for native ad helpers: createAd picks the implementation, and subclasses load and
 * show ads while reporting SDK events through mInternalAdListener. That listener updates the
 * inherited status fields, logs through AdEventUtil and forwards to the NativeAdListener given to
 * setAdListener. When no app listener is set, the callbacks skip both tracking and forwarding. A
 * load failure can schedule a delayed loadAdInternal on the main handler with growing delays, and
 * loadAd clears the flag that keeps repeated reload failures from reaching the app. Overrides of
 * loadAdInternal, showAd and destroyAd are marked CallSuper because the base versions set the
 * timestamps, tag and placement that later events read.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdDisplay;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.BaseAdEventListener;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.core.ThreadHandlers;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

public abstract class OxNativeAdHelper extends BaseAdHelper implements AdDisplay {

    private static final String TAG = "OxNativeAd";

    /**
     * Set once a failure reaches reloadOnLoadFailed with reloads enabled, and cleared by loadAd.
     * While set, load failures are neither tracked nor passed to the app listener, so only the
     * first failure of an explicit load reaches it.
     */
    protected boolean mIsReloadingInLoadFailed = false;

    protected ViewBinder mViewBinder;
    protected boolean mReload;
    /**
     * The single pending reload task, kept so that a newer failure can cancel it before posting
     * another.
     */
    private Runnable mReloadRunnable;

    protected BaseAdEventListener mInternalAdListener;
    private NativeAdListener mAdListener;

    public OxNativeAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Fixed at construction. When false, reloadOnLoadFailed returns without doing anything.
        mReload = getIsReload("native");
        mInternalAdListener = new BaseAdEventListener() {
            @Override
            public void onAdLoaded(String adUnitId, String placement, long duration, String adUnitIdFlatted, String adNetworkName, String instanceId, int priority, long timestamp, String creativeId, double instanceValue) {
                AdLog.logDebug(TAG, "Ad loaded for " + adUnitId);
                OxNativeAdHelper.this.mNetworkName = adNetworkName;
                OxNativeAdHelper.this.mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                mErrorCode = "";
                if (mAdListener != null) {
                    // The retry counter resets only when an app listener is set; otherwise the
                    // backoff delays keep growing.
                    mRetryAttempt = 0;
                    AdEventUtil.trackAdLoadedEvent("native", getPlacementName(), placement, duration, adUnitIdFlatted, adNetworkName, instanceId, priority, timestamp, creativeId, instanceValue, mTag);
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String errorCode, String error, String placement, long duration) {
                AdLog.logDebug(TAG, "Ad failed to load for " + adUnitId + ", error info: " + error);
                mAdStatus = "Ad load failed";
                mErrorCode = errorCode;
                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), placement, error, duration, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), error);
                }
                // Runs whether or not an app listener is set.
                reloadOnLoadFailed();
            }

            @Override
            public void onAdDisplayed(String adUnitId, String placement, String duration, String adNetworkName, String creativeId, int priority, long timestamp, String instanceId, double instanceValue) {
                AdLog.logDebug(TAG, "Ad displayed for " + adUnitId);
                mAdStatus = "Ad has already shown";
                // Start time for the show duration reported in the close event.
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("native", getPlacementName(), placement, duration, adNetworkName, creativeId, priority, timestamp, instanceId, instanceValue, mTag);
                    mAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdClicked(String adUnitId, String placement, String duration, String adNetworkName, String creativeId, int priority, String instanceId, double instanceValue) {
                AdLog.logDebug(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("native", getPlacementName(), placement, duration, adNetworkName, creativeId, priority, instanceId, instanceValue, mTag);
                    mAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                }
            }
            @Override
            public void onAdClosed(String adUnitId, String placement, String duration, String adNetworkName, String creativeId, int priority, long timestamp, String instanceId, double instanceValue, long showDuration) {
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("native", getPlacementName(), placement, duration, adNetworkName, creativeId, priority, timestamp, instanceId, instanceValue, showDuration, mTag);
                    mAdListener.onAdClosed();
                }
            }
        };
    }

    public static OxNativeAdHelper createAd(Activity activity, String adUnitId) {
        // A mediation platform value of 0 selects the Max helper, and any other value selects the
        // Admob helper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0
        ) {
            return new MaxNativeAdHelper(activity, adUnitId);
        }
        return new AdmobNativeAdHelper(activity, adUnitId);
    }

    private boolean isNotMaxAd() {
        // Used so that the retry cap applies only to helpers other than Max.
        return !(this instanceof MaxNativeAdHelper);
    }

    @Override
    public boolean isReload() {
        return mReload;
    }

    public void setViewBinder(ViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
    }

    public double getHighestPrice() {
        return 0.0;
    }

    public void onClientShowingLimitation(@NonNull String error) {
        onClientShowingLimitation(null, error);
    }

    public void onClientShowingLimitation(@Nullable String placementName, @NonNull String error) {
        // When no ad is loaded, the error text is extended by appendLimitation before it is
        // tracked.
        if (!isReady()) {
            error = appendLimitation(error);
        }
        AdEventUtil.trackAdShowEvent("native", getPlacementName(), placementName, error, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placementName, @Nullable String error) {
        // Only the exact text Ad Not Ready is extended. Other errors, including null for a
        // successful show, are tracked unchanged.
        if ("Ad Not Ready".equals(error)) {
            error = appendLimitation(error);
        }
        AdEventUtil.trackAdShowEvent("native", getPlacementName(), placementName, error, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placementName, error);
    }

    public void reloadOnLoadFailed() {
        AdLog.logDebug("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        // Set before the cap check, so even after the cap stops retrying, later failures stay
        // silent until the next loadAd.
        mIsReloadingInLoadFailed = true;

        mRetryAttempt++;

        // Non-Max helpers stop after six retries. The seventh failure raises the counter to 7 and
        // returns without scheduling anything.
        if (mRetryAttempt > 6 && isNotMaxAd()) return;

        // Exponential backoff: 2^attempt seconds, capped by mMaxRetryAttempt
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        // Example: the third retry waits 2^3 = 8 s, or less if mMaxRetryAttempt is below 3.
        // Clearing this helper's previous retry keeps a single retry pending.
        if (mReloadRunnable != null) {
            ThreadHandlers.getInstance().getMainHandler().removeCallbacks(mReloadRunnable);
        }
        // Calls loadAdInternal directly, reusing the stored placement and skipping the restriction
        // check and flag reset done in loadAd.
        mReloadRunnable = () -> loadAdInternal(placement, true);
        ThreadHandlers.getInstance().getMainHandler().postDelayed(mReloadRunnable, delayMillis);
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        // A true result from canLoadAd refuses the load and reports it through callLoadRestrict.
        if (AdRestrictManager.getInstance().canLoadAd("native")) {
            AdLog.logDebug(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // Cleared so that failures of this new load reach the app listener again.
        mIsReloadingInLoadFailed = false;
        super.loadAd(placement);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement, boolean isAutoReload) {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        // Each load gets a new start time and tag, and the events of this load carry that tag so
        // they can be grouped.
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("native", getPlacementName(), placement, mTag);
    }

    public void callLoadRestrict() {
        // Nothing is tracked or reported when no app listener is set.
        if (mAdListener != null) {
            long duration = getDuration(mRequestTimestamp);
            AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), this.placement, "Ad Load Restrict", duration, mTag);
            mAdListener.onAdLoadFailed(adUnitId, "Ad Load Restrict");
        }
    }

    public void callShowRestrict() {
        // The show event is tracked even without an app listener. A listener, when present, is
        // told through onAdDisplayFailed.
        AdEventUtil.trackAdShowEvent("native", getPlacementName(), this.placement, "Ad Show Restrict", getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            long duration = getDuration(mRequestTimestamp);
            AdEventUtil.trackAdLoadFailedEvent("native", getPlacementName(), this.placement, "Ad Show Restrict", duration, mTag);
            mAdListener.onAdDisplayFailed(adUnitId, "Ad Show Restrict");
        }
    }

    @CallSuper
    public void showAd(ViewGroup viewGroup, String placementName) {
        AdLog.logDebug(TAG, "show ad for " + adUnitId);
        // Stored here and later read by the Admob helper's paid-event revenue logging.
        mShowPlacement = placementName;
        AdEventUtil.trackAdShowingEvent("native", getPlacementName(), placementName, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(NativeAdListener adListener) {
        this.mAdListener = adListener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);
        // Clearing the app listener makes later callbacks skip tracking and notification.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }
}
