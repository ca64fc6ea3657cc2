/*
 * Base for app-open ads. create picks the adapter from the mediation: ADMOB gets AppOpenAdAdapter
 * and any other value gets AppOpenAdapter. Subclasses call load when a request starts and the on*
 * callbacks as lifecycle events arrive. Each callback updates statusMessage where relevant,
 * notifies the optional listener, then tracks the event under OPEN_ADS. Because describeFailure
 * copies statusMessage into failure text, the order in which these callbacks run decides the
 * reason a later "Ad Not Ready" report carries.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.openads.OpenAdsListener;

public abstract class OpenAd extends AdController {
    public final Activity activity;
    public OpenAdsListener listener;

    public OpenAd(Activity activity, String adUnitId, String placement) {
        super(adUnitId, placement);
        this.activity = activity;
    }

    public static OpenAd create(Activity activity, Mediation mediation, String adUnitId, String placement) {
        if (mediation == Mediation.ADMOB) {
            return new AppOpenAdAdapter(activity, adUnitId, placement);
        }
        return new AppOpenAdapter(activity, adUnitId, placement);
    }

    @Override
    public void reportError(String placement, String message) {
        // Only "Ad Not Ready" is annotated. Every message, including null, is tracked as a show
        // event. After annotation the message is non-null, so the parent keeps lastFailureTime;
        // only a null message resets it.
        if ("Ad Not Ready".equals(message)) {
            message = describeFailure(message);
        }
        AdEventTracker.trackAdShow(AdFormat.OPEN_ADS, adUnitId, placement, message, this.placement);
        super.reportError(placement, message);
    }

    /**
     * This records the request but does not fetch anything. loadStartTime becomes the base for the
     * latency that subclasses pass through elapsedSince, and customData keeps the placement of
     * this load.
     */
    public void load(String placement) {
        Logger.logDebug("Loading ad for " + adUnitId);
        customData = placement;
        statusMessage = "Ad is loading";
        loadStartTime = System.currentTimeMillis();
        AdEventTracker.trackAdRequestDefault(AdFormat.OPEN_ADS, adUnitId, placement);
    }

    public void setAdInfo(String adInfo) {
        // The showing event carries the networkName and creativeId recorded by the last
        // onAdLoaded, so it is accurate only after a successful load.
        this.adInfo = adInfo;
        AdEventTracker.trackAdShowing(AdFormat.OPEN_ADS, adUnitId, adInfo, networkName, creativeId);
    }

    /**
     * Dropping the listener keeps later callbacks tracking events while notifying no one.
     */
    public void reset() {
        listener = null;
        statusMessage = "Ad is idle";
    }

    public void setListener(OpenAdsListener listener) {
        this.listener = listener;
    }

    public void onAdLoaded(String adUnit, String placement, long latency, String waterfallName, String network, String waterfallTestName, int waterfallInfoSize, long waterfallLatency, String creativeId, double revenue) {
        // These values are kept for setAdInfo's showing event. Unlike the other callbacks,
        // tracking here uses the adUnit argument rather than the adUnitId field.
        this.networkName = network;
        this.creativeId = creativeId;
        statusMessage = "Ad load success";
        if (listener != null) {
            listener.onAdLoaded();
        }
        AdEventTracker.trackAdLoaded(AdFormat.OPEN_ADS, adUnit, placement, latency, waterfallName, network, waterfallTestName, waterfallInfoSize, waterfallLatency, creativeId, revenue);
    }

    public void onAdLoadFailed(String adUnit, String reason, String placement, long latency) {
        statusMessage = "Ad load failed";
        if (listener != null) {
            listener.onAdLoadFailed(reason);
        }
        AdEventTracker.trackAdFailed(AdFormat.OPEN_ADS, adUnitId, placement, reason, latency);
    }

    public void onAdDisplayed(String adUnit, String placement, String network, String waterfallName, String waterfallTestName, int waterfallInfoSize, long waterfallLatency, String creativeId, double revenue) {
        // displayedTime is the wall-clock base that close latency is measured from.
        statusMessage = "Ad has already shown";
        displayedTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onAdDisplayed();
        }
        AdEventTracker.trackAdImpression(AdFormat.OPEN_ADS, adUnitId, placement, network, waterfallName, waterfallTestName, waterfallInfoSize, waterfallLatency, creativeId, revenue);
    }

    public void onAdDisplayFailed(String adUnit, String reason, String placement, String waterfallName, String network, String waterfallTestName, int waterfallInfoSize, String creativeId, long latency) {
        // statusMessage is left unchanged here, so it keeps whatever the last load or display set.
        if (listener != null) {
            listener.onAdDisplayFailed(reason);
        }
        AdEventTracker.trackAdShowFailed(AdFormat.OPEN_ADS, adUnitId, placement, waterfallName, network, waterfallTestName, waterfallInfoSize, creativeId, reason, latency);
    }

    public void onAdClicked(String adUnit, String placement, String waterfallName, String adServer, String waterfallTestName, int waterfallInfoSize, String creativeId, double revenue) {
        // Click and close do not change statusMessage; they only notify the listener and track.
        if (listener != null) {
            listener.onAdClicked();
        }
        AdEventTracker.trackAdClick(AdFormat.OPEN_ADS, adUnitId, placement, waterfallName, adServer, waterfallTestName, waterfallInfoSize, creativeId, revenue);
    }

    public void onAdClosed(String adUnit, String placement, String waterfallName, String network, String waterfallTestName, int waterfallInfoSize, long waterfallLatency, String creativeId, double revenue, long latency) {
        if (listener != null) {
            listener.onAdClosed();
        }
        AdEventTracker.trackAdClose(AdFormat.OPEN_ADS, adUnitId, placement, waterfallName, network, waterfallTestName, waterfallInfoSize, waterfallLatency, creativeId, revenue, latency);
    }
}
