/*
 * Holds one ad unit's settings as public mutable fields. Each value is paired with a has-flag set
 * by its own setter, so code merging configs can tell an explicit zero or false from an absent
 * key. Nothing here ties a flag to its value, so whoever fills the object must set both. Getters
 * return the raw fields, with two exceptions: setReloadTime stores 2 in place of 0, and
 * getConcurrency falls back to its argument when parallelCount is 0. Because the fields are
 * public, a direct write skips the setReloadTime substitution.
 */
package com.adsdk.core;

import java.util.List;

/** AdUnitBaseConfig
 * Lớp cấu hình cơ bản cho từng Ad Unit.
 * - Chứa thông số chung cho quảng cáo: giới hạn, interval, reload, timeout, v.v.
 * - Mỗi giá trị có một cờ has*, cho biết khóa JSON có mặt hay không (dùng khi merge segment).
 */
public class AdUnitConfig {

    public boolean hasExtraParameters;

    public String cacheModel;

    public boolean hasCacheModel;
    public boolean hasShowInterval;

    /**
     * Read by isAutoReloadEnabled and written by setCloseReload.
     */
    public boolean closeReload;

    public boolean hasCloseReload;

    /**
     * Read by isRetryEnabled and written by setReloadAfterFailed; its presence flag is
     * hasFailReload, read through hasFixedReloadAfterFailed.
     */
    public boolean failReload;

    public boolean hasFailReload;

    public int cacheSize;

    public boolean hasCacheSize;

    /**
     * Returned by getRetryDelayConfig. When stored through setReloadTime it is never 0, but a
     * direct field write can leave it 0.
     */
    public int reloadTime;

    public boolean hasReloadSquare;

    public int timeout;

    public boolean hasTimeout;

    public int memoryLimit;

    public boolean hasMemoryLimit;

    /**
     * Returned by getHourlyShowLimit.
     */
    public int showCountHour;

    public boolean hasShowCountHour;

    /**
     * Returned by getDailyShowLimit.
     */
    public int showCountDaily;

    public boolean hasShowCountDaily;

    /**
     * Returned by getDailyPassedLevelLimit.
     */
    public int showStartLevelDaily;

    public boolean hasShowStartLevelDaily;

    /**
     * Returned by getShowIntervalSeconds; its presence flag is hasShowInterval.
     */
    public int showInterval;

    /**
     * 0 means unset: getConcurrency then returns the caller's default instead.
     */
    public int parallelCount;

    public boolean hasParallelCount;

    public int expirationTimeSeconds;

    public boolean hasExpirationTimeSeconds;

    /**
     * May be null; toString prints "null" for it rather than failing.
     */
    public IntervalConfig interval;

    public boolean hasGlobalShowInterval;

    public String extraParameters;

    /**
     * toString calls toString() on each element, so elements must be non-null.
     */
    public List<IdConfig> ids;

    /**
     * Doubles as the user value key, so two units with the same name share one set of user values.
     */
    public String adUnitName;

    public String getAdUnitName() {
        return adUnitName;
    }

    /**
     * User values are stored per ad unit name.
     */
    public String getUserValueKey() {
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

    public int getConcurrency(int defaultValue) {
        // Example: with parallelCount 0 and a default of 3, the result is 3; with parallelCount 2,
        // it is 2. Negative values are returned as they are.
        return parallelCount == 0 ? defaultValue : parallelCount;
    }

    public void setParallelCount(int parallelCount) {
        this.parallelCount = parallelCount;
    }

    public boolean hasExtraParameters() {
        return hasExtraParameters;
    }

    public void setHasExtraParameters(boolean hasExtraParameters) {
        this.hasExtraParameters = hasExtraParameters;
    }

    public String getCacheModel() {
        return cacheModel;
    }

    public void setCacheModel(String cacheModel) {
        this.cacheModel = cacheModel;
    }

    public boolean hasShowInterval() {
        return hasShowInterval;
    }

    public void setHasShowInterval(boolean hasShowInterval) {
        this.hasShowInterval = hasShowInterval;
    }

    public boolean hasCacheModel() {
        return hasCacheModel;
    }

    public void setHasCacheModel(boolean hasCacheModel) {
        this.hasCacheModel = hasCacheModel;
    }

    /**
     * Returns closeReload unchanged; the matching setter is setCloseReload.
     */
    public boolean isAutoReloadEnabled() {
        return closeReload;
    }

    public void setCloseReload(boolean closeReload) {
        this.closeReload = closeReload;
    }

    public boolean hasCloseReload() {
        return hasCloseReload;
    }

    public void setHasCloseReload(boolean hasCloseReload) {
        this.hasCloseReload = hasCloseReload;
    }

    /**
     * Returns failReload; the matching setter is setReloadAfterFailed.
     */
    public boolean isRetryEnabled() {
        return failReload;
    }

    public void setReloadAfterFailed(boolean failReload) {
        this.failReload = failReload;
    }

    /**
     * Reads hasFailReload, which is set by setHasFailReload.
     */
    public boolean hasFixedReloadAfterFailed() {
        return hasFailReload;
    }

    public void setHasFailReload(boolean hasFailReload) {
        this.hasFailReload = hasFailReload;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean hasCacheSize() {
        return hasCacheSize;
    }

    public void setHasCacheSize(boolean hasCacheSize) {
        this.hasCacheSize = hasCacheSize;
    }

    /**
     * Returns reloadTime, which setReloadTime keeps non-zero.
     */
    public int getRetryDelayConfig() {
        return reloadTime;
    }

    public void setReloadTime(int reloadTime) {
        // setReloadTime(0) stores 2. Any other value, negatives included, is stored as given.
        if (reloadTime == 0) {
            reloadTime = 2;
        }
        this.reloadTime = reloadTime;
    }

    public boolean hasReloadSquare() {
        return hasReloadSquare;
    }

    public void setHasReloadSquare(boolean hasReloadSquare) {
        this.hasReloadSquare = hasReloadSquare;
    }

    /**
     * Returns timeout as stored; this class does no unit conversion.
     */
    public int getLoadTimeoutSeconds() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean hasTimeout() {
        return hasTimeout;
    }

    public void setHasTimeout(boolean hasTimeout) {
        this.hasTimeout = hasTimeout;
    }

    public int getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public boolean hasMemoryLimit() {
        return hasMemoryLimit;
    }

    public void setHasMemoryLimit(boolean hasMemoryLimit) {
        this.hasMemoryLimit = hasMemoryLimit;
    }

    public int getHourlyShowLimit() {
        return showCountHour;
    }

    public void setShowCountHour(int showCountHour) {
        this.showCountHour = showCountHour;
    }

    public boolean hasShowCountHour() {
        return hasShowCountHour;
    }

    public void setHasShowCountHour(boolean hasShowCountHour) {
        this.hasShowCountHour = hasShowCountHour;
    }

    public int getDailyShowLimit() {
        return showCountDaily;
    }

    public void setShowCountDaily(int showCountDaily) {
        this.showCountDaily = showCountDaily;
    }

    public boolean hasShowCountDaily() {
        return hasShowCountDaily;
    }

    public void setHasShowCountDaily(boolean hasShowCountDaily) {
        this.hasShowCountDaily = hasShowCountDaily;
    }

    /**
     * Returns showStartLevelDaily.
     */
    public int getDailyPassedLevelLimit() {
        return showStartLevelDaily;
    }

    public void setShowStartLevelDaily(int showStartLevelDaily) {
        this.showStartLevelDaily = showStartLevelDaily;
    }

    public boolean hasShowStartLevelDaily() {
        return hasShowStartLevelDaily;
    }

    public void setHasShowStartLevelDaily(boolean hasShowStartLevelDaily) {
        this.hasShowStartLevelDaily = hasShowStartLevelDaily;
    }

    public int getShowIntervalSeconds() {
        return showInterval;
    }

    public void setShowInterval(int showInterval) {
        this.showInterval = showInterval;
    }

    public boolean hasParallelCount() {
        return hasParallelCount;
    }

    public void setHasParallelCount(boolean hasParallelCount) {
        this.hasParallelCount = hasParallelCount;
    }

    /**
     * Returns expirationTimeSeconds as stored.
     */
    public int getExpirySeconds() {
        return expirationTimeSeconds;
    }

    public void setExpirationTimeSeconds(int expirationTimeSeconds) {
        this.expirationTimeSeconds = expirationTimeSeconds;
    }

    public boolean hasExpirationTimeSeconds() {
        return hasExpirationTimeSeconds;
    }

    public void setHasExpirationTimeSeconds(boolean hasExpirationTimeSeconds) {
        this.hasExpirationTimeSeconds = hasExpirationTimeSeconds;
    }

    public IntervalConfig getIntervalConfig() {
        return interval;
    }

    public void setIntervalConfig(IntervalConfig interval) {
        this.interval = interval;
    }

    public boolean hasGlobalShowInterval() {
        return hasGlobalShowInterval;
    }

    public void setHasGlobalShowInterval(boolean hasGlobalShowInterval) {
        this.hasGlobalShowInterval = hasGlobalShowInterval;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by this object and
     * by toString.
     */
    public List<IdConfig> getIdConfigs() {
        return ids;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setIdConfigs(List<IdConfig> ids) {
        this.ids = ids;
    }

    @Override
    public String toString() {
        StringBuilder idsString = new StringBuilder();
        // Both a null list and an empty list print as "[]".
        if (ids != null && !ids.isEmpty()) {
            idsString.append("[");
            for (int i = 0; i < ids.size(); i++) {
                idsString.append(ids.get(i).toString());
                // The separator goes only between elements: two ids a and b print as "[a, b]",
                // with no trailing comma.
                if (i < ids.size() - 1) {
                    idsString.append(", ");
                }
            }
            idsString.append("]");
        } else {
            // The output begins with AdUnitBaseConfig rather than this class's name, so log
            // searches must use that text.
            idsString.append("[]");
        }
        // Only the name, extra parameters, the numeric fields, the two reload flags, the interval
        // and the ids are printed. cacheModel and the has-flags are left out.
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
