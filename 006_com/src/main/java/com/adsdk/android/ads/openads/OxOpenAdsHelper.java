/*
 * Abstract base for app-open ads that wraps a platform-specific subclass, which createAd chooses
 * from the mediation platform index, and supplies shared state, event tracking and a display
 * watchdog. Subclasses report results through mInternalAdListener, which updates status fields
 * such as mAdStatus, mErrorCode, mNetworkName and mCreativeId, tracks the matching event and
 * forwards it to the client's OpenAdsListener; events are tracked only while a client listener is
 * set. loadAd checks the load restriction, resets the reload and display flags and hands off to
 * the base class, and loadAdInternal stamps the request time and tag. showAd starts a helper
 * activity and a ten-second timer that forces the helper closed if no display callback arrives,
 * while the display, display-failed and closed callbacks finish the helper and cancel that timer.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.MaxAdSdkManager;
import com.adsdk.core.ExtendedAdEventListener;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;

/**
 * Base class to load and display open ads.
 */
public abstract class OxOpenAdsHelper extends BaseAdHelper implements HelperActivityLauncher {

    private static final String TAG = "OxOpenAdsHelper";

    /**
     * Client listener; destroyAd sets it to null, which also stops the internal listener from
     * tracking load, display, click and close events.
     */
    private OpenAdsListener mAdListener;

    /**
     * Starts from getIsReload for this ad type and can be overridden through setReloadAfterFailed.
     */
    protected boolean mReload;

    protected ExtendedAdEventListener mInternalAdListener;

    /**
     * While set, load or display failures are neither tracked nor passed to the client; loadAd
     * resets both to false.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that created the
     * helper; it carries only the display watchdog.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    public OxOpenAdsHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        mReload = getIsReload("opneAds");

        // Bridge between the subclass and the client: each callback updates this helper's state
        // first, then tracks the event and forwards it only if mAdListener is non-null.
        mInternalAdListener = new ExtendedAdEventListener() {

            @Override
            public void onAdLoaded(String adUnitId, String placement, long duration, String networkPlacement, String networkName, String waterfallName, int waterfallSize, long latencyMillis, String creativeId, double revenue) {
                AdLog.logDebug(TAG, "Ad loaded for " + adUnitId);

                mNetworkName = networkName;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                // A successful load clears the last error code, which show events report alongside
                // isReady.
                mErrorCode = "";
                if (mAdListener != null) {
                    AdEventUtil.trackAdLoadedEvent("opneAds", getPlacementName(), placement, duration, networkPlacement, networkName, waterfallName, waterfallSize, latencyMillis, creativeId, revenue, mTag);
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String errorCode, String errorMsg, String placement, long duration) {

                AdLog.logDebug(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMsg);

                mAdStatus = "Ad load failed";
                mErrorCode = errorCode;

                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, errorMsg, duration, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMsg);
                }
            }

            @Override
            public void onAdDisplayed(String adUnitId, String placement, String networkPlacement, String networkName, String waterfallName, int waterfallSize, long duration, String creativeId, double revenue) {
                AdLog.logDebug(TAG, "Ad displayed for " + adUnitId);
                // Marks the display so that a pending watchdog finds it set and does nothing.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();

                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("opneAds", getPlacementName(), placement, networkPlacement, networkName, waterfallName, waterfallSize, duration, creativeId, revenue, mTag);
                    mAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String errorMsg, String placement, String networkPlacement, String networkName, String waterfallName, int waterfallSize, String creativeId, long duration) {
                AdLog.logDebug(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMsg);

                // The helper activity is closed and the watchdog cancelled even when the failure
                // is suppressed from the client.
                finishHelperActivityAndCancelTimer();

                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("opneAds", getPlacementName(), placement, networkPlacement, networkName, waterfallName, waterfallSize, creativeId, errorMsg, duration, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMsg);
                }
            }

            @Override
            public void onAdClicked(String adUnitId, String placement, String networkPlacement, String networkName, String waterfallName, int waterfallSize, String creativeId, double revenue) {
                AdLog.logDebug(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("opneAds", getPlacementName(), placement, networkPlacement, networkName, waterfallName, waterfallSize, creativeId, revenue, mTag);
                    mAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String placement, String networkPlacement, String networkName, String waterfallName, int waterfallSize, long duration, String creativeId, double revenue, long showDuration) {
                AdLog.logDebug(TAG, "Ad closed for " + adUnitId);

                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("opneAds", getPlacementName(), placement, networkPlacement, networkName, waterfallName, waterfallSize, duration, creativeId, revenue, showDuration, mTag);
                    mAdListener.onAdClosed();
                }
            }
        };
    }

    /**
     * Platform index 0 selects the Max implementation; any other value gets the fallback helper.
     */
    public static OxOpenAdsHelper createAd(Activity activity, String adUnitId) {
        int index = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (index == 0) {
            return new MaxOpenAdsHelper(activity, adUnitId);
        }
        return new FallbackOpenAdsHelper(activity, adUnitId);
    }

    // Forces the helper activity closed if the ad never reports being displayed
    private void checkAdDisplayCallback() {
        // Removes any earlier watchdog first, so repeated showAd calls leave only one pending
        // check.
        cancelCheckTimer();

        long duration = 10_000;
        AdLog.logDebug(TAG, "Check if ads are black or white after " + duration + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLog.logDebug(TAG, "mDisplayCalled: " + mDisplayCalled);
            // Runs only if ten seconds passed without onAdDisplayed and an activity is held. The
            // helper activity is then relaunched with CLEAR_TOP and the is_finish extra so it
            // closes itself, the client gets a display failure, and the core cache is disabled.
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                String tip = "Ads black screen or white screen, forced to close.";
                AdLog.logDebug(TAG, "Ad display failed for " + adUnitId + ", error info: " + tip);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), tip);
                }
                MaxAdSdkManager.disableCoreCache(mActivity);
            }
        }, duration);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // A null token removes every pending callback and message on this handler, and here that
        // is only the watchdog.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.logDebug(TAG, "cancel ads display check timer.");
    }

    public void onClientShowingLimitation(@NonNull String errorMsg) {
        onClientShowingLimitation(null, errorMsg);
    }

    /**
     * When no ad is loaded, appendLimitation extends the message before the show event is tracked.
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String errorMsg) {
        if (!isReady()) {
            errorMsg = appendLimitation(errorMsg);
        }
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMsg, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String errorMsg) {
        // Only the exact "Ad Not Ready" message gets the extra limitation text; other messages and
        // null are tracked unchanged.
        if ("Ad Not Ready".equals(errorMsg)) {
            errorMsg = appendLimitation(errorMsg);
        }
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMsg, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, errorMsg);
    }

    public abstract void showAd();

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String loadPlacement) {
        // A true result from the restriction check stops the load and reports it through
        // callLoadRestrict.
        if (AdRestrictManager.getInstance().canLoadAd("opneAds")) {
            AdLog.logDebug(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }

        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;

        // Cleared so that the watchdog of the next show starts without a stale display flag.
        mDisplayCalled = false;

        super.loadAd(loadPlacement);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String loadPlacement, boolean isReload) {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);

        mLoadPlacement = loadPlacement;
        mAdStatus = "Ad is loading";
        // mRequestTimestamp is the base for load durations; mTag, also the current time, travels
        // with the events of this load to tie them to one request.
        mRequestTimestamp = System.currentTimeMillis();
        mTag = System.currentTimeMillis();

        AdEventUtil.trackAdRequestEvent("opneAds", getPlacementName(), mLoadPlacement, mTag);
    }

    /**
     * Reports the refused load to the client as a load failure; nothing is tracked when no
     * listener is set.
     */
    public void callLoadRestrict() {
        String errorMsg = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, errorMsg, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errorMsg);
        }
    }

    /**
     * The show event is tracked whether or not a listener exists, while the load-failed event and
     * the client callback need one; the client sees the refusal as a display failure.
     */
    public void callShowRestrict() {
        String errorMsg = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMsg, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(), placement, errorMsg, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorMsg);
        }
    }

    @CallSuper
    public void showAd(String showPlacement) {
        AdLog.logDebug(TAG, "show ad for " + adUnitId);

        // The helper activity and the watchdog are started together, so a missing display callback
        // leads to the helper being closed after ten seconds.
        startHelperActivity();
        checkAdDisplayCallback();

        mShowPlacement = showPlacement;
        AdEventUtil.trackAdShowingEvent("opneAds", getPlacementName(), mShowPlacement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(OpenAdsListener adListener) {
        mAdListener = adListener;
    }

    @Override
    @CallSuper
    public void destroyAd() {
        // Base cleanup runs first. The listener is then dropped, and the watchdog is cancelled so
        // it cannot relaunch the helper activity after destruction.
        super.destroyAd();

        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);

        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelCheckTimer();
    }

    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    public void startHelperActivity() {
        startHelperActivity(mActivity, TAG);
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    @Override
    public boolean isReload() {
        return mReload;
    }
}
