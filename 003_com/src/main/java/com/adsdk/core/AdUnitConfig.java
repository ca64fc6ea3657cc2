package com.adsdk.core;

import java.util.List;

/** AdUnitBaseConfig
 * Lớp cấu hình cơ bản cho từng Ad Unit.
 * - Chứa thông số chung cho quảng cáo: giới hạn, interval, autoLoad, testEnabled, v.v.
 */
public class AdUnitConfig {

    /**
     * Plain holder. Booleans default to false, ints to 0 and references to null until a setter
     * runs.
     */
    public boolean enabled;

    public String networkName;

    public boolean fullScreen;
    public boolean autoLoad;

    public boolean closeReload;

    public boolean pauseOnBackground;

    public boolean failReload;

    public boolean persistent;

    public int cacheSize;

    public boolean autoPlay;

    /**
     * Stays 0 until setReloadTime is called, so the getter can still return 0.
     */
    public int reloadTime;

    public boolean rewardable;

    public int timeout;

    public boolean testEnabled;

    public int memoryLimit;

    public boolean cacheEnabled;

    public int showCountHour;

    public boolean debugEnabled;

    public int showCountDaily;

    public boolean preload;

    public int showStartLevelDaily;

    public boolean loadOnStart;

    public int showInterval;

    public int parallelCount;

    public boolean closeOnClick;

    public int expirationTimeSeconds;

    public boolean shownOnce;

    /**
     * May be null; toString prints "null" for it.
     */
    public IntervalConfig interval;

    public boolean forceReload;

    /**
     * Stored as a raw string; nothing here parses it.
     */
    public String extraParameters;

    /**
     * Raw list. toString calls toString() on each element, so elements must be non-null.
     */
    public List ids;

    public String adUnitName;

    public String getAdUnitName() {
        return adUnitName;
    }

    public void setAdUnitName(String adUnitName) {
        this.adUnitName = adUnitName;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * 0 means unset and yields the caller's default: 0 with a default of 3 gives 3, and 2 gives 2.
     * Negative values are returned as they are.
     */
    public int getParallelCount(int defaultValue) {
        return parallelCount == 0 ? defaultValue : parallelCount;
    }

    public void setParallelCount(int parallelCount) {
        this.parallelCount = parallelCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isCloseReload() {
        return closeReload;
    }

    public void setCloseReload(boolean closeReload) {
        this.closeReload = closeReload;
    }

    public boolean isPauseOnBackground() {
        return pauseOnBackground;
    }

    public void setPauseOnBackground(boolean pauseOnBackground) {
        this.pauseOnBackground = pauseOnBackground;
    }

    public boolean isFailReload() {
        return failReload;
    }

    public void setFailReload(boolean failReload) {
        this.failReload = failReload;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getReloadTime() {
        return reloadTime;
    }

    public void setReloadTime(int reloadTime) {
        // 0 is replaced by 2, so this setter never stores 0; any other value, negative included,
        // is kept as given.
        if (reloadTime == 0) {
            reloadTime = 2;
        }
        this.reloadTime = reloadTime;
    }

    public boolean isRewardable() {
        return rewardable;
    }

    public void setRewardable(boolean rewardable) {
        this.rewardable = rewardable;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTestEnabled() {
        return testEnabled;
    }

    public void setTestEnabled(boolean testEnabled) {
        this.testEnabled = testEnabled;
    }

    public int getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public int getShowCountHour() {
        return showCountHour;
    }

    public void setShowCountHour(int showCountHour) {
        this.showCountHour = showCountHour;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public int getShowCountDaily() {
        return showCountDaily;
    }

    public void setShowCountDaily(int showCountDaily) {
        this.showCountDaily = showCountDaily;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public int getShowStartLevelDaily() {
        return showStartLevelDaily;
    }

    public void setShowStartLevelDaily(int showStartLevelDaily) {
        this.showStartLevelDaily = showStartLevelDaily;
    }

    public boolean isLoadOnStart() {
        return loadOnStart;
    }

    public void setLoadOnStart(boolean loadOnStart) {
        this.loadOnStart = loadOnStart;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    public boolean isCloseOnClick() {
        return closeOnClick;
    }

    public void setCloseOnClick(boolean closeOnClick) {
        this.closeOnClick = closeOnClick;
    }

    public int getExpirationTimeSeconds() {
        return expirationTimeSeconds;
    }

    public void setExpirationTimeSeconds(int expirationTimeSeconds) {
        this.expirationTimeSeconds = expirationTimeSeconds;
    }

    public boolean isShownOnce() {
        return shownOnce;
    }

    public void setShownOnce(boolean shownOnce) {
        this.shownOnce = shownOnce;
    }

    public IntervalConfig getInterval() {
        return interval;
    }

    public void setInterval(IntervalConfig interval) {
        this.interval = interval;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public List getIds() {
        return ids;
    }

    public void setIds(List ids) {
        this.ids = ids;
    }

    @Override
    public String toString() {
        // Example: ids [a, b] print as "[a, b]", and a null or empty list prints as "[]".
        StringBuilder idsString = new StringBuilder();
        if (ids != null && !ids.isEmpty()) {
            idsString.append("[");
            for (int i = 0; i < ids.size(); i++) {
                idsString.append(ids.get(i).toString());
                if (i < ids.size() - 1) {
                    idsString.append(", ");
                }
            }
            idsString.append("]");
        } else {
            idsString.append("[]");
        }
        // Only the name, extra parameters, the numeric fields, the two reload flags, the interval
        // and the ids are printed. networkName and the other booleans are left out.
        return "AdUnitBaseConfig{" +
                "extraParameters='" + extraParameters + '\'' +
                ", parallelCount=" + parallelCount +
                ", adUnitName=" + adUnitName +
                ", isCloseReload=" + closeReload +
                ", isFailReload=" + failReload +
                ", cacheSize=" + cacheSize +
                ", reloadTime=" + reloadTime +
                ", timeout=" + timeout +
                ", memoryLimit=" + memoryLimit +
                ", showCountHour=" + showCountHour +
                ", showCountDaily=" + showCountDaily +
                ", showStartLevelDaily=" + showStartLevelDaily +
                ", showInterval=" + showInterval +
                ", expirationTimeSeconds=" + expirationTimeSeconds +
                ", interval=" + (interval != null ? interval.toString() : "null") +
                ", ids=" + idsString.toString() +
                '}';
    }
}
