/*
 * Holds the retry, reload and display-watchdog logic shared by fullscreen ads, running all timers
 * on main-thread handlers. Subclasses call startLoading at the start of each load, scheduleRetry
 * after a load failure and forceLoad after a display failure. For types other than
 * MaxInterstitialAdapter and RewardedAd, a connectivity monitor also drops pending retries offline
 * and reloads at once when the network returns. scheduleDisplayCheck arms a 10 second watchdog,
 * and destroy clears all three handlers and the monitor.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class FullscreenAdBase extends AdController {
    public final Handler displayCheckHandler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public boolean retryEnabled = true;
    public Activity activity;
    public boolean retryScheduled = false;
    public boolean reloadRequested = false;
    /**
     * Counts failed loads since the last success; the connectivity callback treats any nonzero
     * value as a failure still waiting to be retried.
     */
    public int retryCount;
    public ConnectivityMonitor focusMonitor;

    public FullscreenAdBase(Activity activity, String adUnitId, String pubName) {
        super(adUnitId, pubName);
        this.activity = activity;

        if (isOtherAdType()) {
            ConnectivityMonitor monitor = new ConnectivityMonitor(activity);
            focusMonitor = monitor;
            // Reload right away when connectivity returns while a retry is pending
            monitor.register(connected -> {
                // Offline, a queued retry would only fail again, so it is dropped; retryCount is
                // kept so the reconnect branch still sees the pending failure.
                if (!connected) {
                    retryHandler.removeCallbacksAndMessages(null);
                } else {
                    if (retryCount != 0) {
                        retryHandler.removeCallbacksAndMessages(null);
                        if (retryEnabled) {
                            retryCount = 0;
                            // customData holds the placement id saved by the latest startLoading,
                            // so this reload repeats the last request.
                            loadAd(customData);
                        }
                    }
                }
            });
        }
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void startLoading(String placementId) {
        Logger.logDebug("Loading ad for " + adUnitId);

        customData = placementId;
        statusMessage = "Ad is loading";
        loadStartTime = System.currentTimeMillis();
    }

    public void scheduleRetry(String placementId) {
        if (!retryEnabled) return;

        retryScheduled = true;
        retryCount++;

        // Other ad types stop after six attempts; retryScheduled and the incremented count stay
        // set even though nothing is posted.
        if (retryCount > 6 && isOtherAdType()) return;

        // Exponential backoff: 2^retryCount seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, retryCount));

        // Example: the third failure gives retryCount 3 and a delay of 8000 ms; the sixth gives
        // 64000 ms.
        retryHandler.postDelayed(() -> loadAd(placementId), delayMillis);
    }

    public void forceLoad(String placementId) {
        if (!retryEnabled) return;

        // Unlike scheduleRetry, this loads at once with no backoff and leaves retryCount
        // unchanged.
        reloadRequested = true;
        loadAd(placementId);
    }

    public void destroy() {
        retryHandler.removeCallbacksAndMessages(null);
        displayCheckHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        ConnectivityMonitor monitor = focusMonitor;
        if (monitor != null) {
            monitor.unregister();
            // Nulling the monitor makes a second destroy call skip unregistering.
            focusMonitor = null;
        }
    }

    public void scheduleDisplayCheck(Activity activity) {
        cancelDisplayCheck();
        long timeout = 10 * 1000;
        Logger.logDebugTagged("OxFullscreenAd", "Check if ads are black or white after " + timeout + " ms");

        // If the ad is still showing after the timeout, bring the host activity back to front
        displayCheckHandler.postDelayed(() -> {
            if (activity.isFinishing()) return;

            // CLEAR_TOP with SINGLE_TOP returns to the existing instance of the host activity in
            // its task, finishing activities above it such as the ad screen.
            Intent startIntent = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(startIntent);

            String eventInfo = "Ads black screen or white screen, forced to close.";
            Logger.logDebugTagged("OxFullscreenAd", "Ad display failed for " + adUnitId + ", error info: " + eventInfo);
            MaxAdapter2.disableVerboseLogging(activity);

            notifyDisplayFailed(adUnitId, eventInfo);
        }, timeout);
    }

    public abstract void notifyDisplayFailed(String adUnitId, String eventInfo);

    public void cancelDisplayCheck() {
        displayCheckHandler.removeCallbacksAndMessages(null);
        Logger.logDebugTagged("OxFullscreenAd", "cancel ads display check timer.");
    }

    /**
     * Decided from the runtime class, so the constructor already gets the subclass's answer.
     */
    public final boolean isOtherAdType() {
        return !(this instanceof MaxInterstitialAdapter)
                && !(this instanceof RewardedAd);
    }
}
