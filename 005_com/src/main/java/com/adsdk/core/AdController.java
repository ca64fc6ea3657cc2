/*
 * Holds the shared state and helpers for one ad unit. Subclasses supply loadAd and isReady, while
 * this class orders mediation setup around loading, builds the ad request with a segment targeting
 * value, and formats failure messages for event tracking. The timing fields are shared between
 * describeFailure and reportError, so an attempt reported with a null message restarts the
 * failure-interval measurement.
 */
package com.adsdk.core;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AdController {
    public final HashMap<String, String> extraParameters = new HashMap<>(2);
    public String adInfo;
    public String adUnitId;
    public String placement;
    public String customData;
    public String networkName, creativeId;
    public String statusMessage = "Ad is idle";
    public long lastAttemptTime;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms.
     */
    public long cacheExpiryMillis = 1000 * 60 * 60; // 1 hour
    /**
     * A lastFailureTime of 0 means no earlier failure is on record, and describeFailure then
     * leaves out the interval.
     */
    public long lastFailureTime = 0, loadStartTime, displayedTime;

    public AdController(String adUnit, String placement) {
        this.adUnitId = adUnit;
        this.placement = placement;
    }

    public abstract void loadAd(String placement);

    public abstract boolean isReady();

    /**
     * The keyword lookup runs first and its result is not kept here. NativeAdLoader instances
     * start loading before adapters are registered; every other controller registers adapters
     * first, so its load starts with mediation ready.
     */
    public void loadWithMediation(String placement, Mediation mediation) {
        KeywordManager.getInstance().getKeywordsFor(mediation);
        AdController ok = this;
        if (ok instanceof NativeAdLoader) {
            Logger.logDebug("OxAdHelper is " + ok);
            loadAd(placement);
            MediationManager mediationManager = MediationManager.instance;
            if (!mediationManager.isMediationReady(mediation)) {
                mediationManager.registerAdapters();
            }
        } else {
            MediationManager mediationManager = MediationManager.instance;
            if (!mediationManager.isMediationReady(mediation)) {
                mediationManager.registerAdapters();
            }
            loadAd(placement);
        }
    }

    public AdRequest buildAdRequest(String placement) {
        AdRequest.Builder builder = new AdRequest.Builder();

        // add the segment value for this placement as custom targeting
        final UserValueManager userValueManager = UserValueManager.getInstance();
        List<String> uvKeywords = new ArrayList<>();
        final int segment = userValueManager.getSegment(placement);
        // A segment of 0 adds no targeting. For example, segment 3 adds the custom targeting key
        // UvKeys.defaultValue with the list ["3"].
        if (0 != segment) {
            uvKeywords.add(segment + "");
            builder.addCustomTargeting(UvKeys.defaultValue, uvKeywords);
        }

        AdRequest request = builder.build();
        Logger.logDebug("Keywords : " + request.getCustomTargeting());
        return request;
    }

    public void setExtraParameter(String key, String value) {
    }

    public long elapsedSince(long stopwatchStart) {
        return System.currentTimeMillis() - stopwatchStart;
    }

    public void reportEvent(AdFormat adFormat, String placement, String message) {
        if (!isReady()) {
            // Only a controller that is not ready gets its message annotated with the status and
            // the failure interval.
            message = describeFailure(message);
        }
        AdEventTracker.trackAdShow(adFormat, adUnitId, placement, message, this.placement);
    }

    public void reportError(String placement, String message) {
        // A null message counts as a clean attempt, so the next described failure shows no
        // interval.
        if (message == null) {
            lastFailureTime = 0;
        }
    }

    public String describeFailure(String error) {
        if (error == null) {
            return null;
        }
        // Example: "Ad Not Ready" with status "Ad is idle" and a previous failure at 1000 gives,
        // at now = 4000, "Ad Not Ready, Reason: Ad is idle, Failed interval: 3000", and
        // lastFailureTime becomes 4000.
        error += ", Reason: " + statusMessage;
        long now = System.currentTimeMillis();
        if (lastFailureTime != 0) {
            error += ", Failed interval: " + (now - lastFailureTime);
        }
        lastFailureTime = now;
        return error;
    }
}
