/*
 * Collects what is known about one ad request as it moves through load, show, click and close, so
 * that AdEvents can copy it into event bundles. The constructor fixes the unit and the request
 * time, setters fill in mediation, network and error details as results arrive, and the mark
 * methods stamp wall-clock times that elapsedSince turns into durations. reset clears the
 * per-request results so the same object can carry a new request.
 */
package com.adsdk.core;

/**
 * 广告信息
 */
public class AdEventParams {

    // 广告位
    public IdConfig unit;

    public String unitId;
    public String placement;
    public String adUnitName;
    public String sceneName;
    public String mediationType;
    public String mediationName;
    public String networkName; // 广告平台名
    public String networkVersion;
    public String requestId;
    public String mediationUnit;
    public String ruleType;
    public String currency;
    public String extraKey;
    public String extraValue;

    /**
     * Filled only by setMediationInfo and stays 0.0 until then, which AdEvents still sends as
     * Revenue.
     */
    public double revenue;

    /**
     * AdEvents sends requestTime as Request_Tag and loadCount as Ad_Tag, so these two values also
     * link events that belong to the same request.
     */
    public long requestTime;
    /**
     * loadedTime and impressionTime come from System.currentTimeMillis. clickTime is whatever
     * setApsStartTime is given, and getTimeSinceClick treats it as epoch milliseconds.
     */
    public long loadedTime;
    public long impressionTime;
    public long clickTime;
    public long loadCount;
    /**
     * -1 means no expire time has been set; setMediationInfo overwrites it.
     */
    public long expireTime = -1;
    public float ecpm;

    /**
     * -1 means no priority has been set; setMediationInfo overwrites it.
     */
    public int priority = -1;

    public AdEventParams(IdConfig currentUnit, String placementName, String adName, long loadTime) {
        unit = currentUnit;
        // currentUnit must not be null; its id is copied once and not re-read if the unit changes.
        unitId = currentUnit.getAdId();
        placement = placementName;
        adUnitName = adName;
        // The load time passed in becomes the request time.
        requestTime = loadTime;
    }

    public void setApsResult(String network, String networkVersion) {
        this.networkName = network;
        this.networkVersion = networkVersion;
    }

    /**
     * All seven fields are overwritten, so passing 0 replaces the -1 defaults of priority and
     * expireTime.
     */
    public void setMediationInfo(String mediationType, String mediationName, String mediationUnit, int priority, long expireTime, String currency, double revenue) {
        this.mediationType = mediationType;
        this.mediationName = mediationName;
        this.mediationUnit = mediationUnit;
        this.priority = priority;
        this.expireTime = expireTime;
        this.currency = currency;
        this.revenue = revenue;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAdUnitId() {
        return unitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkVersion() {
        return networkVersion;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Overwrites the value the constructor set, so every later event reports the new Request_Tag.
     */
    public void setLoadTime(long requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * Starts a new request: the load clock restarts and the outcome of the previous request
     * (error, show error, waterfall, APS result) is cleared.
     */
    public void reset() {
        // reset does not clear the mediation type and name, priority, expireTime, currency,
        // revenue, the extra pair or ecpm, so those values carry into the next request until they
        // are overwritten. reset and markLoaded both set loadedTime, so getTimeSinceLoad counts
        // from whichever of them ran last.
        loadedTime = System.currentTimeMillis();
        ruleType = null;
        sceneName = null;
        mediationUnit = null;
        networkName = null;
        networkVersion = null;
    }

    public void markLoaded() {
        // Wall-clock milliseconds, the same clock elapsedSince uses.
        loadedTime = System.currentTimeMillis();
    }

    /**
     * Both getTimeSinceImpression and getImpressionAge read this stamp, and AdEvents uses them for
     * the showing and show-failure durations.
     */
    public void markShown() {
        impressionTime = System.currentTimeMillis();
    }

    public void setApsStartTime(long clickTime) {
        this.clickTime = clickTime;
    }

    /**
     * Milliseconds by wall clock. An unset start of 0 yields the current epoch time itself, and a
     * clock change can make the result negative.
     */
    public final long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    public long getTimeSinceLoad() {
        // AdEvents sends this as LoadedDuration and as the adapter failure duration.
        return elapsedSince(loadedTime);
    }

    public long getTimeSinceImpression() {
        return elapsedSince(impressionTime);
    }

    public long getTimeSinceClick() {
        return elapsedSince(clickTime);
    }

    /**
     * Returns the same value as getTimeSinceImpression.
     */
    public long getImpressionAge() {
        return elapsedSince(impressionTime);
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setShowFailReason(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getMediationType() {
        return mediationType;
    }

    public String getMediationName() {
        return mediationName;
    }

    public String getMediationUnit() {
        return mediationUnit;
    }

    public int getPriority() {
        return priority;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getCurrency() {
        return currency;
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Writes the same field as the mediationUnit argument of setMediationInfo, so whichever runs
     * last wins. reset clears it.
     */
    public void setWaterfallName(String mediationUnit) {
        this.mediationUnit = mediationUnit;
    }

    public long getLoadCount() {
        return loadCount;
    }

    public void setAdTag(long count) {
        this.loadCount = count;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setErrorMessage(String ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * Only one extra pair is held; a second call replaces the first.
     */
    public void setDynamicFloor(String k, String v) {
        extraKey = k;
        extraValue = v;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public String getExtraKey() {
        return extraKey;
    }


    public void setSegments(float ecpm) {
        this.ecpm = ecpm;
    }

    public float getEcpm() {
        return ecpm;
    }
}
