/*
 * Declares the reporting contract an analytics back end implements, with one method per kind of ad
 * outcome: revenue, generic event, impression, failure, click and show. Each takes flat parameters
 * rather than a shared object. Only onAdOpened has a body, an empty default, so implementors need
 * not override it. Some parameters that share a name differ in type: udo is long in
 * reportAdRevenue but int elsewhere, and precisionType is a double there but a String in the
 * others.
 */
package com.adsdk.core;

/**
 * Reports ad revenue and lifecycle events to configured analytics providers.
 */
public interface AdReporter {

    void reportAdRevenue(
        String adPlatform,
        String adSource,
        long udo,
        String appVersionName,
        String appVersionCode,
        String adUnitId,
        int adFormat,
        long adValue,
        String currency,
        double precisionType
    );

    void reportAdEvent(
        String adFormat,
        String eventName,
        String errorMessage,
        String adUnitId,
        long offset
    );

    void reportAdImpression(
        String appVersionName,
        String appVersionCode,
        String adSource,
        String adFormat,
        String precisionType,
        int udo,
        long rawValue,
        String currency,
        double multiplier
    );

    void reportAdFailure(
        String adFormat,
        String eventName,
        String errorMessage,
        String appVersionCode,
        String appVersionName,
        String adSource,
        int udo,
        String precisionType,
        long rawValue
    );

    void reportAdClick(
        String appVersionName,
        String appVersionCode,
        String adSource,
        String adFormat,
        String precisionType,
        int udo,
        String currency,
        double multiplier
    );

    /**
     * Takes the same nine parameters as reportAdImpression plus a trailing interval.
     */
    void reportAdShow(
        String appVersionName,
        String appVersionCode,
        String adSource,
        String adFormat,
        String precisionType,
        int udo,
        long rawValue,
        String currency,
        double multiplier,
        long interval
    );

    /** Default no-op implementation for open-ad reporting. */
    default void onAdOpened() {}
}
