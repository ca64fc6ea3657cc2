/*
 * Declares three callbacks for ad loaded, failed and shown events. Each call passes the ad format,
 * ad unit, creative network and id, and waterfall id, plus timing, sequence, error or revenue
 * details for that event.
 */
package com.adsdk.core;

public interface AdEventListener {

    void onAdLoadedEvent(String adFormat, String requestId, long timestamp, String adUnitId,
                         String creativeNetwork, String creativeId,
                         int sequenceIndex, long bidTimeMs, String waterfallId, double revenue);

    void onAdFailedEvent(String adFormat, String requestId, String adUnitId,
                         String errorMsg, String creativeNetwork, String creativeId,
                         int errorCode, String waterfallId, long timestamp);

    void onAdShownEvent(String adFormat, String requestId, String adUnitId,
                        String creativeNetwork, String creativeId,
                        int sequenceIndex, String waterfallId, double revenue);
}
