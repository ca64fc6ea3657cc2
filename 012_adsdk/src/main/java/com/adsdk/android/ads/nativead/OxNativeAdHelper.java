/*
 * Serves as the base for native ad helpers. createAd picks the MAX or AdMob subclass. This class
 * holds the view binder, the public NativeAdListener and an InternalAdListenerImpl that subclasses
 * call with network events. The internal listener updates status fields such as mAdStatus,
 * mErrorCode and mShowingTimestamp, tracks SDK-level events, and forwards to the public listener
 * when one is set. Failed loads go to reloadOnLoadFailed, which posts mReloadRunnable on the
 * shared AdManager handler with a growing delay. The runnable calls loadAdInternal directly, so
 * retries skip loadAd's restriction check and its flag reset.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdManager;
import com.adsdk.admob.ReloadableAd;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.InternalAdListenerImpl;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

public abstract class OxNativeAdHelper extends BaseAdHelper implements ReloadableAd {
    private static final String TAG = "OxNativeAd";
    /**
     * Read once in the constructor; reloads are scheduled only while it is true.
     */
    protected boolean mReload;
    /**
     * Subclasses feed network callbacks into this; it is created in the constructor and not
     * reassigned in this class.
     */
    protected InternalAdListenerImpl mInternalAdListener;

    public static OxNativeAdHelper createAd(Activity activity, String placementName) {
        // Mediation platform 0 is MAX, anything else uses AdMob
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new MaxNativeAdHelper(activity, placementName);
        } else {
            return new AdmobNativeAdHelper(activity, placementName);
        }
    }

    /**
     * When true, onAdLoadFailed neither tracks the failure nor notifies the public listener.
     * reloadOnLoadFailed sets it, and only loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false; // 标识本次共请求是否是 load failed 回调触发的
    /**
     * Must be set before a load completes for subclasses that build their view on load, such as
     * the AdMob helper.
     */
    protected ViewBinder mViewBinder;
    private NativeAdListener mAdListener;
    /**
     * A single instance, so removeCallbacks can find the pending retry; placement is read when the
     * runnable runs, not when it is posted.
     */
    private final Runnable mReloadRunnable = () -> loadAdInternal(placement, true);

    /**
     * MAX helpers are exempt from the retry limit in reloadOnLoadFailed.
     */
    private boolean isNotMaxAd() {
        return !(this instanceof MaxNativeAdHelper);
    }

    public OxNativeAdHelper(Activity activity, String placementName) {
        super(activity, placementName);
        mReload = getIsReload("native");
        mInternalAdListener = new InternalAdListenerImpl() {
            @Override
            public void onAdLoaded(
                    String adUnitId,
                    String placement,
                    long duration,
                    String normalizedAdapter,
                    String platformAdapter,
                    String adapterVersion,
                    int precision,
                    long revenueTimestamp,
                    String creativeId,
                    double revenue
            ) {
                AdLogger.log(TAG, "Ad loaded for " + adUnitId);
                // Network and creative are kept for the showing event in showAd; status fields
                // change even with no public listener.
                mNetworkName = platformAdapter;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                mErrorCode = "";
                if (mAdListener != null) {
                    // The retry counter resets only when a public listener is set, so the next
                    // failure starts again from the shortest delay.
                    mRetryAttempt = 0;
                    AdEventUtil.trackAdLoadedEvent(
                            "native",
                            getPlacementName(),
                            placement,
                            duration,
                            normalizedAdapter,
                            platformAdapter,
                            adapterVersion,
                            precision,
                            revenueTimestamp,
                            creativeId,
                            revenue,
                            mTag
                    );
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(
                    String adUnitId,
                    String errorCode,
                    String errorMsg,
                    String placement,
                    long duration
            ) {
                AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMsg);
                mAdStatus = "Ad load failed";
                mErrorCode = errorCode;
                if (mAdListener != null) {
                    // Failures are reported only until reloadOnLoadFailed first sets the flag;
                    // later waterfall layers and scheduled retries stay silent.
                    if (!mIsReloadingInLoadFailed) {
                        AdEventUtil.trackAdLoadFailedEvent(
                                "native",
                                getPlacementName(),
                                placement,
                                errorMsg,
                                duration,
                                mTag
                        );
                        // The public listener receives the whole id list, not the id that failed.
                        mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMsg);
                    }
                }

                // Runs even without a public listener.
                reloadOnLoadFailed();
            }

            @Override
            public void onAdDisplayed(
                    String adUnitId,
                    String placement,
                    String normalizedAdapter,
                    String platformAdapter,
                    String adapterVersion,
                    int precision,
                    long revenueTimestamp,
                    String creativeId,
                    double revenue
            ) {
                AdLogger.log(TAG, "Ad displayed for " + adUnitId);
                mAdStatus = "Ad has already shown";
                // The start time for the close duration, which the subclass passes back to
                // onAdClosed.
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent(
                            "native",
                            getPlacementName(),
                            placement,
                            normalizedAdapter,
                            platformAdapter,
                            adapterVersion,
                            precision,
                            revenueTimestamp,
                            creativeId,
                            revenue,
                            mTag
                    );
                    mAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdClicked(
                    String adUnitId,
                    String placement,
                    String normalizedAdapter,
                    String platformAdapter,
                    String adapterVersion,
                    int precision,
                    String creativeId,
                    double revenue
            ) {
                AdLogger.log(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent(
                            "native",
                            getPlacementName(),
                            placement,
                            normalizedAdapter,
                            platformAdapter,
                            adapterVersion,
                            precision,
                            creativeId,
                            revenue,
                            mTag
                    );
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
            public void onAdClosed(
                    String adUnitId,
                    String placement,
                    String normalizedAdapter,
                    String platformAdapter,
                    String adapterVersion,
                    int precision,
                    long revenueTimestamp,
                    String creativeId,
                    double revenue,
                    long duration
            ) {
                // Close events are tracked only with a public listener; the duration comes from
                // the subclass.
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent(
                            "native",
                            getPlacementName(),
                            placement,
                            normalizedAdapter,
                            platformAdapter,
                            adapterVersion,
                            precision,
                            revenueTimestamp,
                            creativeId,
                            revenue,
                            duration,
                            mTag
                    );
                    mAdListener.onAdClosed();
                }
            }
        };
    }

    public void setViewBinder(ViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
    }

    public void onClientShowingLimitation(@NonNull String extraFailureReason) {
        onClientShowingLimitation(null, extraFailureReason);
    }

    /**
     * The reason goes through appendLimitation only when no ad is ready.
     */
    public void onClientShowingLimitation(@Nullable String showPlacement, @NonNull String extraFailureReason) {
        if (!isReady()) {
            extraFailureReason = appendLimitation(extraFailureReason);
        }
        AdEventUtil.trackAdShowEvent(
                "native",
                getPlacementName(),
                showPlacement,
                extraFailureReason,
                getDuration(mLastShowFailedTimestamp),
                isReady(),
                mTag,
                mErrorCode
        );
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String showPlacement, @Nullable String extraFailureReason) {
        // Only the exact Ad Not Ready reason is extended. Null means the show goes ahead, and
        // other reasons pass through unchanged.
        if ("Ad Not Ready".equals(extraFailureReason)) {
            extraFailureReason = appendLimitation(extraFailureReason);
        }
        AdEventUtil.trackAdShowEvent(
                "native",
                getPlacementName(),
                showPlacement,
                extraFailureReason,
                getDuration(mLastShowFailedTimestamp),
                isReady(),
                mTag,
                mErrorCode
        );
        // The parent gets the reason after any extension.
        super.clientInvokingShowAd(showPlacement, extraFailureReason);
    }

    public void reloadOnLoadFailed() {
        AdLogger.logMessage( "reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // No retry happens when reloading is off or the network is unavailable.
        if (isReload() && AppUtils.isNetworkAvailable(mActivity)) {
            // Set before the limit check, so even after retries stop, later failures stay
            // unreported until loadAd runs again.
            mIsReloadingInLoadFailed = true;
            // For example, for an AdMob helper mRetryAttempt 6 becomes 7, and the method returns
            // with no retry; a MAX helper keeps retrying at the capped delay.
            if (++mRetryAttempt > 6 && isNotMaxAd()) {
                return;
            }
            // Exponential backoff: 2^attempt seconds, capped by mMaxRetryAttempt
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            // This drops only this helper's pending retry on the shared AdManager handler, so at
            // most one retry is queued.
            AdManager.getInstance().getHandler().removeCallbacks(mReloadRunnable);
            // For example, the third attempt waits 2^min(mMaxRetryAttempt, 3) seconds, which is
            // 8000 ms when the cap is at least 3.
            AdManager.getInstance().getHandler().postDelayed(mReloadRunnable, delayMillis);
        }
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
         // A restricted load calls callLoadRestrict and returns without changing the reload flag
         // or starting a request.
         if (AdRestrictManager.getInstance().isLoadRestricted("native")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // Reset so the first failure of this caller-started load is reported again.
        mIsReloadingInLoadFailed = false;
        super.loadAd(placement);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean reLoading) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        mAdStatus = "Ad is loading";
        // Reset on every call, including retries, so load durations count from the latest attempt.
        mRequestTimestamp = System.currentTimeMillis();
        // A new tag per call links this cycle's request, load, show and revenue events.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("native", getPlacementName(), placement, mTag);
    }

    public void callLoadRestrict() {
        String errorInfo = "Ad Load Restrict";
        // Restricted loads are tracked and reported only when a public listener is set, and the
        // listener receives the current adUnitId.
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent(
                    "native",
                    getPlacementName(),
                    placement,
                    errorInfo,
                    getDuration(mRequestTimestamp),
                    mTag
            );
            mAdListener.onAdLoadFailed(adUnitId, errorInfo);
        }
    }

    public void callShowRestrict() {
        String errorInfo = "Ad Show Restrict";
        // The show event is tracked whether or not a listener is set. With a listener, the
        // restriction is also tracked as a load failure before onAdDisplayFailed is called.
        AdEventUtil.trackAdShowEvent(
                "native",
                getPlacementName(),
                placement,
                errorInfo,
                getDuration(mLastShowFailedTimestamp),
                isReady(),
                mTag,
                mErrorCode
        );
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent(
                    "native",
                    getPlacementName(),
                    placement,
                    errorInfo,
                    getDuration(mRequestTimestamp),
                    mTag
            );
            mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
        }
    }

    @CallSuper
    public void showAd(ViewGroup container, String placement) {
        AdLogger.log(TAG, "show ad for " + adUnitId);
        // Subclasses read mShowPlacement, for example the AdMob revenue listener.
        mShowPlacement = placement;
        // mNetworkName and mCreativeId come from the most recent onAdLoaded.
        AdEventUtil.trackAdShowingEvent("native", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(NativeAdListener listener) {
        mAdListener = listener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // The public listener is cleared after the parent call, so later internal callbacks reach
        // no listener.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    public double getHighestPrice() {
        // The base helper reports a price of 0.
        return 0;
    }

    @Override
    public boolean isReload() {
        return mReload;
    }
}
