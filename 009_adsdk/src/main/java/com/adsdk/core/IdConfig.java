/*
 * Configuration for a single ad unit id: its type, id, mediation and extra parameters, a selection
 * weight, a timeout in seconds, a nested ThresholdConfig and a set of boolean switches. Every
 * field is public and also has a getter and setter, and nothing here validates values or checks
 * ranges. getTimeoutMillis converts the stored seconds for callers that work in milliseconds.
 * ConfigCopier.copyIdConfig duplicates an instance field by field.
 */
package com.adsdk.core;

public class IdConfig {

    public String adType; // 广告类型
    /**
     * Stored as given, with no bounds check; zero and negative weights are accepted.
     */
    public int weight; // 权重
    /**
     * 超时时间，单位：秒（如：10表示10秒）。
     */
    public int timeout;
    public boolean disabledCache; // 是否禁用缓存
    public double dynamic;
    public String maxApsId;
    public int apsType;
    public String id; // ID
    public String mediation; // 中介
    /**
     * Kept as an unparsed string; ConfigCopier puts the same reference into each copy.
     */
    public String extraParameters; // 额外字段
    /**
     * 用户价值配置。
     */
    public ThresholdConfig userValue;

    /**
     * Nothing here ties enabled to the other switches; each flag is read and written on its own.
     */
    public boolean enabled; //是否启用
    public boolean preload; //是否预加载
    public boolean autoLoad; //是否自动加载
    public boolean fallback; //是否开启fallback
    public boolean autoRefresh;
    public boolean retry; //是否开启retry
    public boolean cacheEnabled;
    public boolean bidding; //是否是bidding
    public boolean verbose;
    public boolean consentRequired;
    /**
     * Copied by ConfigCopier.copyIdConfig like the other switches, so a copy keeps the source's
     * value.
     */
    public boolean loaded;
    public boolean showOnStart;
    public boolean skipNetwork;
    public boolean adaptive;
    public boolean secure;

    /**
     * The only field with an initializer; false is also the Java default, so a new instance starts
     * with test mode off either way.
     */
    public boolean testMode = false;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Returns the stored object itself, so changes made through it affect this config;
     * ConfigCopier.copyIdConfig gives a detached version.
     */
    public ThresholdConfig getUserValue() {
        return userValue;
    }

    public void setUserValue(ThresholdConfig userValue) {
        this.userValue = userValue;
    }

    public boolean isDisabledCache() {
        return disabledCache;
    }

    public void setDisabledCache(boolean disabledCache) {
        this.disabledCache = disabledCache;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Multiplies by 1000L so the product is computed in long. For example, 10 seconds gives 10000
     * ms, and Integer.MAX_VALUE seconds gives 2147483647000 ms instead of wrapping as int
     * arithmetic would. Zero stays 0, and a negative value stays negative.
     */
    public long getTimeoutMillis() {
        return timeout * 1000L;
    }

    /**
     * Returns the raw value in seconds; use getTimeoutMillis wherever milliseconds are expected.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Takes seconds, not milliseconds: passing 10000 means 10000 seconds, which getTimeoutMillis
     * reports as 10000000 ms.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public void setConsentRequired(boolean consentRequired) {
        this.consentRequired = consentRequired;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isShowOnStart() {
        return showOnStart;
    }

    public void setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
    }

    public boolean isSkipNetwork() {
        return skipNetwork;
    }

    public void setSkipNetwork(boolean skipNetwork) {
        this.skipNetwork = skipNetwork;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public String toString() {
        // Lists only the string, numeric and threshold fields; none of the boolean switches,
        // testMode included, appear in the output. A null userValue prints as "null".
        return "IdConfig{" +
                "adType='" + adType + '\'' +
                ", weight=" + weight +
                ", timeout=" + timeout +
                ", disabledCache=" + disabledCache +
                ", dynamic=" + dynamic +
                ", maxApsId='" + maxApsId + '\'' +
                ", apsType=" + apsType +
                ", id='" + id + '\'' +
                ", mediation='" + mediation + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", userValue=" + (userValue != null ? userValue.toString() : "null") +
                '}';
    }

}
