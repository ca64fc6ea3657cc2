/*
 * Loads and shows app-open ads by walking a list of ad unit ids in order, one request per layer,
 * and reports each load, show, click and close through AdEventUtil and the optional internal
 * listener. loadAdInternal sets the layer index to -1 and calls requestNextAd, which moves to the
 * next id on the UI thread and hands loadCallback to AppOpenAd.load. Each load failure either
 * moves to the next layer or, after the last one, schedules a backoff retry when reloading is on.
 * A loaded ad is held in appOpenAd, which isReady checks and showAd displays after attaching
 * fullScreenCallback. A failed load, a dismissal and destroyAd all clear it.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdManager;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.TimeUnit;

public class AdmobOpenAdsHelper extends OxOpenAdsHelper {
    public AppOpenAd appOpenAd;
    public String currentAdUnitId;
    /**
     * Restarts the whole list from its first layer with the id kept in currentAdUnitId, and is
     * held as one instance so destroyAd can remove it from the shared handler.
     */
    private final Runnable mRetryRunnable = () -> loadAdInternal(currentAdUnitId, true);

    public AdmobOpenAdsHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Every layer's request shares this callback, so adUnitId here is the id of the layer that
     * just answered, while currentAdUnitId is the id the load was started with.
     */
    public final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd openAd) {
            super.onAdLoaded(openAd);
            // A success resets the backoff count, so the next run that fails on every layer waits
            // 2^1 seconds again when the cap is at least 1.
            mRetryAttempt = 0;
            appOpenAd = openAd;

            // The listener reads appOpenAd when revenue arrives, not now, so the adapter name
            // falls back to "unknown" if the ad has been cleared by then.
            appOpenAd.setOnPaidEventListener(adValue -> AdEventUtil.logAdmobImpressionRevenue(
                    adUnitId,
                    "openAds",
                    appOpenAd != null ? appOpenAd.getResponseInfo().getMediationAdapterClassName() : "unknown",
                    adValue,
                    mShowPlacement,
                    mTag,
                    mTag
            ));

            String adapterClassName = appOpenAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterLoadedEvent("opneAds", adUnitId, currentAdUnitId, getDuration(mRequestTimestamp), null, adapterClassName, null, 0, 0L, null, 0.0, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, currentAdUnitId, getDuration(mRequestTimestamp), null, adapterClassName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            AdEventUtil.trackAdAdapterLoadFailedEvent("opneAds", adUnitId, currentAdUnitId, loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), currentAdUnitId, getDuration(mRequestTimestamp));
            }

            // layers is the index of the layer just tried. With three ids, failures at layers 0
            // and 1 move on, and a failure at layer 2 reaches the retry branch, or ends the run
            // when mReload is off.
            if (layers < mAdUnitIds.size() - 1) {
                requestNextAd();
            } else if (mReload) {
                mIsReloadingInLoadFailed = true;
                // Counts runs that failed on every layer in a row. With a cap of 5, attempts 1, 3
                // and 7 wait 2, 8 and 32 seconds (2000, 8000 and 32000 ms).
                mRetryAttempt++;
                // Exponential backoff in seconds, exponent capped at mMaxRetryAttempt
                long delayMillis = TimeUnit.SECONDS
                        .toMillis((long) Math.pow(2.0, Math.min(mMaxRetryAttempt, mRetryAttempt)));
                AdManager.getInstance()
                        .getHandler()
                        .postDelayed(mRetryRunnable, delayMillis);
            }

            // Cleared after each failure, so isReady stays false until a later layer or a retry
            // succeeds.
            appOpenAd = null;
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            String adapterClassName = appOpenAd != null ? appOpenAd.getResponseInfo().getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterCloseEvent("opneAds", adUnitId, currentAdUnitId, null, adapterClassName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp), mTag, mTag);

            // The tracking event above is sent whether or not an ad is held, but the listener
            // hears of the close only while appOpenAd is set.
            if (mInternalAdListener != null && appOpenAd != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, null, adapterClassName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp));
            }

            // After a close isReady is false, and no new load is started here.
            appOpenAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            String adapterClassName = appOpenAd.getResponseInfo().getMediationAdapterClassName();
            // Unlike the close event, this duration is measured from the request timestamp, not
            // the show timestamp.
            AdEventUtil.trackAdAdapterShowFailedEvent("opneAds", adUnitId, currentAdUnitId, null, adapterClassName, null, 0, null, adError.getMessage(), getDuration(mRequestTimestamp), mTag, mTag);

            if (mInternalAdListener != null && appOpenAd != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null, adapterClassName, null, 0, null, getDuration(mRequestTimestamp));
            }

            // A failed show restarts the list from its first layer at once, without the backoff
            // delay used after load failures.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                loadAdInternal(currentAdUnitId, true);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            String adapterClassName = appOpenAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterImpressionEvent("opneAds", adUnitId, currentAdUnitId, null, adapterClassName, null, 0, 0L, null, 0.0, mTag, mTag);
            if (mInternalAdListener != null && appOpenAd != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, adapterClassName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = appOpenAd != null ? appOpenAd.getResponseInfo() : null;
            String adapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterClickEvent("opneAds", adUnitId, currentAdUnitId, null, adapterClassName, null, 0, null, 0.0, mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, currentAdUnitId, null, adapterClassName, null, 0, null, 0.0);
            }
        }
    };

    /**
     * Each call moves one layer forward, and the load runs on the UI thread. The empty check only
     * guards an empty list, so callers must keep layers below size - 1, as onAdFailedToLoad does.
     * After loadAdInternal sets layers to -1, the first call requests index 0.
     */
    public final void requestNextAd() {
        mActivity.runOnUiThread(() -> {
            if (mAdUnitIds.isEmpty()) {
                return;
            }
            layers++;
            adUnitId = mAdUnitIds.get(layers);
            // Becomes true once the last id is being requested, for example layer 2 of three ids.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;

            AdLogger.log("Request AdmobOpenAdsHelper frequency " + (layers) + ", id = " + adUnitId);
            AdRequest request = new AdRequest.Builder().build();
            trackAdAdapterRequest("opneAds");

            AppOpenAd.load(
                    mActivity, adUnitId, request, loadCallback);
        });
    }

    /**
     * Tells only the listener, with no tracking event, and includes the adapter name only while an
     * ad is held.
     */
    public final void notifyShowFailed(String showPlacement, String message) {
        if (mInternalAdListener != null) {
            ResponseInfo responseInfo = appOpenAd == null ? null : appOpenAd.getResponseInfo();
            String adapterClassName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
            mInternalAdListener.onAdDisplayFailed(adUnitId, message, showPlacement, null, adapterClassName, null, 0, null, getDuration(mRequestTimestamp));
        }
    }

    @Override
    public void loadAdInternal(String adUnitId, boolean isReload) {
        if (mActivity == null) {
            return;
        }
        // Keeps the starting id for the retry runnable and for the event data sent by the
        // callbacks.
        currentAdUnitId = adUnitId;
        // Set to -1 so the increment in requestNextAd makes the first request use index 0.
        layers = -1;
        super.loadAdInternal(adUnitId, isReload);
        AdLogger.log("Request AdmobOpenAdsHelper \uff0c" + adUnitId + ", mAdUnitIds : " + mAdUnitIds.toString());
        requestNextAd();
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    @Override
    public void showAd(String showPlacement) {
        // The restriction is checked before the activity and readiness checks, so a restricted
        // show goes through callShowRestrict and no failure is reported.
        if (AdRestrictManager.getInstance().isRestricted("opneAds")) {
            AdLogger.log("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(() -> {

            // A show that is not ready is reported to both the listener and clientInvokingShowAd.
            // The memory-limit case below reports to the listener only, plus a memory event.
            if (!isReady()) {
                notifyShowFailed(showPlacement, "Ad Not Ready");
                clientInvokingShowAd(showPlacement, "Ad Not Ready");
                return;
            }

            if (OxRemoteConfigHelper.isMemoryLimitReached("opneAds")) {
                AdEventUtil.trackAdMemoryLimitedEvent("opneAds", adUnitId, showPlacement, mTag);
                notifyShowFailed(showPlacement, "Memory limit reached");
                return;
            }

            clientInvokingShowAd(showPlacement, null);
            super.showAd(showPlacement);

            // The show runs 100 ms later on a Handler tied to the current UI thread's looper. The
            // ad is checked again because destroyAd or a callback may have cleared it in the
            // meantime. The callback is attached just before show so every display event reaches
            // fullScreenCallback.
            new Handler().postDelayed(() -> {
                if (appOpenAd != null) {
                    appOpenAd.setFullScreenContentCallback(fullScreenCallback);
                    appOpenAd.show(mActivity);
                }
            }, 100L);
        });
    }

    @Override
    public void showAd() {
        // A null placement is passed on as is to the listener and to the events.
        showAd(null);
    }

    @Override
    public void destroyAd() {
        // Clearing the ad first makes a delayed show that is still pending skip its display.
        appOpenAd = null;
        // This cancels only this helper's pending retry load on the shared handler.
        AdManager.getInstance().getHandler().removeCallbacks(mRetryRunnable);
        super.destroyAd();
    }
}
