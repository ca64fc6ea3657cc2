package com.adsdk.core;

/**
 * Mutable settings for one ad id: its type, id, mediation, weight, timeout in seconds, bid-related
 * values and a set of boolean feature flags, each with plain accessors. No setter validates or
 * clamps its input. toString prints the identifying and numeric fields, but disabledCache is the
 * only boolean flag it includes.
 */
public class IdConfig {

    public String adType;              // type
    public String adId;                // id
    public String mediation;

    /**
     * Defaults to 0 with no initializer; negative values are stored as given.
     */
    public int weight;                 // weight

    /**
     * Whole seconds. getTimeoutMillis converts to milliseconds in long arithmetic, so 15 gives
     * 15000.
     */
    public int timeout;                // timeout(s)
    /**
     * Backs isFullScreenOrBidding and setBidding. It is independent of fullScreen and
     * biddingEnabled, which have their own accessors.
     */
    public boolean disabledCache;

    public double dynamic;

    public String maxApsId;            // apsId
    /**
     * Primitive, so it reads 0 when never configured.
     */
    public int apsType;                // apsType

    public String extraParameters;     // extra parameters

    /**
     * Not interpreted here; toString null-checks it before printing.
     */
    public AdPair userValue;           // user value

    public boolean fullScreen;         // full screen
    public boolean fallbackEnabled;    // fallback
    public boolean biddingEnabled;     // enable bidding
    public boolean autoRefresh;        // isAutoRefresh
    public boolean preloadEnabled;     // isPreloadEnabled
    public boolean skipOnFail;
    public boolean showOnLaunch;
    public boolean debugMode;
    public boolean trackImpressions;
    public boolean clickable;          // Clickable
    /**
     * Only a flag; getTimeoutMillis does not consult it, so callers decide whether the timeout
     * applies.
     */
    public boolean hasTimeout;         // hasTimeout
    public boolean closeable;
    public boolean persistent;         // Persistent item
    public boolean muted;              // Muted
    public boolean testMode;           // Test Mode
    /**
     * Explicitly false, the same as the Java default for an unset boolean.
     */
    public boolean paused = false;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public double getDynamic() {
        return dynamic;
    }

    public void setDynamic(double dynamic) {
        this.dynamic = dynamic;
    }

    public String getMaxApsId() {
        return maxApsId;
    }

    public void setMaxApsId(String maxApsId) {
        this.maxApsId = maxApsId;
    }

    public int getApsType() {
        return apsType;
    }

    public void setApsType(int apsType) {
        this.apsType = apsType;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getMediation() {
        return mediation;
    }

    public void setMediation(String mediation) {
        this.mediation = mediation;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
    }

    public AdPair getUserValue() {
        return userValue;
    }

    public void setUserValue(AdPair userValue) {
        this.userValue = userValue;
    }

    /**
     * Returns disabledCache, not fullScreen or biddingEnabled, whatever those hold.
     */
    public boolean isFullScreenOrBidding() {
        return disabledCache;
    }

    /**
     * Writes disabledCache only; biddingEnabled is changed through setBiddingEnabled instead.
     */
    public void setBidding(boolean disabledCache) {
        this.disabledCache = disabledCache;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public long getTimeoutMillis() {
        // The 1000L operand forces long multiplication, so large second counts do not overflow
        // int. A timeout of 0 gives 0 ms and a negative timeout gives a negative value.
        return timeout * 1000L;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Reads biddingEnabled, the field written by setBiddingEnabled, not the one written by
     * setBidding.
     */
    public boolean isBidding() {
        return biddingEnabled;
    }

    public void setBiddingEnabled(boolean biddingEnabled) {
        this.biddingEnabled = biddingEnabled;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public boolean isSkipOnFail() {
        return skipOnFail;
    }

    public void setSkipOnFail(boolean skipOnFail) {
        this.skipOnFail = skipOnFail;
    }

    public boolean isShowOnLaunch() {
        return showOnLaunch;
    }

    public void setShowOnLaunch(boolean showOnLaunch) {
        this.showOnLaunch = showOnLaunch;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isTrackImpressions() {
        return trackImpressions;
    }

    public void setTrackImpressions(boolean trackImpressions) {
        this.trackImpressions = trackImpressions;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Reads hasTimeout, which setHasTimeout writes.
     */
    public boolean hasTimeoutEnabled() {
        return hasTimeout;
    }

    public void setHasTimeout(boolean hasTimeout) {
        this.hasTimeout = hasTimeout;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public String toString() {
        // Two configs that differ only in boolean flags other than disabledCache print
        // identically. String fields are quoted, and an unset string prints as 'null'.
        return "IdConfig{" +
                "adType='" + adType + '\'' +
                ", weight=" + weight +
                ", timeout=" + timeout +
                ", disabledCache=" + disabledCache +
                ", dynamic=" + dynamic +
                ", maxApsId='" + maxApsId + '\'' +
                ", apsType=" + apsType +
                ", id='" + adId + '\'' +
                ", mediation='" + mediation + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", userValue=" + (userValue != null ? userValue.toString() : "null") +
                '}';
    }
}
