/*
 * Holds one ad unit's settings in public mutable fields, with getters and setters that mostly read
 * and write them unchanged. Two accessors apply defaults: getParallelCount returns the caller's
 * default when the stored count is 0, and setReloadTime stores 2 when given 0. Because every field
 * is public, a direct write bypasses those defaults. toString builds a readable summary and walks
 * the ids list, treating each element as an IdConfig.
 */
package com.adsdk.core;

import java.util.List;

public class AdUnitBaseConfig {

    /**
     * Parallel loading count; 0 means the caller's default is used
     */
    public int parallelCount;
    /**
     * Kept as an opaque string; nothing in this class parses or checks it.
     */
    public String extraParameters;
    public boolean closeReload;
    public boolean cacheOnly;
    public boolean failReload;
    public boolean silentLoad;
    // memory cache size
    public int cacheSize;
    // Ad reload interval
    public int reloadTime;
    // Ad loading timeout
    public int timeout;
    // Memory usage threshold
    public int memoryLimit;
    // Ad unit name
    public String adUnitName;
    // List of IdConfig
    public List ids;

    public boolean reportEnabled;
    public boolean lowPriority;
    public boolean autoLoad;
    /**
     * Read and written through getAdId and setAdId, not through accessors named after the field.
     */
    public String adUnitId;
    public boolean autoShow;
    public boolean testMode;
    public boolean paidEventEnabled;
    public boolean disabled;

    /**
     * Returns adUnitName and changes no state; no other method here reads that field.
     */
    public String destroy() {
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
     * A stored 0 means "not set". Example: parallelCount 0 and def 3 give 3, while parallelCount 2
     * gives 2 whatever def is. Negative stored values are returned as they are.
     */
    public int getParallelCount(int def) {
        return parallelCount == 0 ? def : parallelCount;
    }

    public void setParallelCount(int parallelCount) {
        this.parallelCount = parallelCount;
    }

    public boolean isCloseReload() {
        return closeReload;
    }

    public void setCloseReload(boolean closeReload) {
        this.closeReload = closeReload;
    }

    public boolean isCacheOnly() {
        return cacheOnly;
    }

    public void setCacheOnly(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
    }

    public boolean isFailReload() {
        return failReload;
    }

    public void setFailReload(boolean failReload) {
        this.failReload = failReload;
    }

    public boolean isSilentLoad() {
        return silentLoad;
    }

    public void setSilentLoad(boolean silentLoad) {
        this.silentLoad = silentLoad;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getReloadTime() {
        return reloadTime;
    }

    /**
     * Only an exact 0 is replaced. Example: 0 becomes 2, while 5 or -1 is stored unchanged.
     * Writing the public field directly can still leave it at 0.
     */
    public void setReloadTime(int reloadTime) {
        if (reloadTime == 0) {
            reloadTime = 2;
        }
        this.reloadTime = reloadTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public List getIds() {
        return ids;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes the caller makes to
     * that list show up here.
     */
    public void setIds(List ids) {
        this.ids = ids;
    }

    public int getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public String getAdId() {
        return adUnitId;
    }

    public void setAdId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public void setLowPriority(boolean lowPriority) {
        this.lowPriority = lowPriority;
    }

    public boolean isAutoShow() {
        return autoShow;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isPaidEventEnabled() {
        return paidEventEnabled;
    }

    public void setPaidEventEnabled(boolean paidEventEnabled) {
        this.paidEventEnabled = paidEventEnabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override

    public String toString() {
        StringBuilder idConfigStr = new StringBuilder();
        // A null list and an empty list both print as "[]". Otherwise elements are joined with ",
        // ", so two entries print as "[a, b]". Each element is cast to IdConfig, so an element of
        // any other type throws ClassCastException here.
        if (ids != null && !ids.isEmpty()) {
            idConfigStr.append("[");
            for (int i = 0; i < ids.size(); i++) {
                idConfigStr.append(((IdConfig) ids.get(i)).toString());
                if (i < ids.size() - 1) {
                    idConfigStr.append(", ");
                }
            }
            idConfigStr.append("]");
        } else {
            idConfigStr.append("[]");
        }
        // Only some fields are printed: cacheOnly, silentLoad, adUnitId and the flags from
        // reportEnabled onward do not appear.
        return "AdUnitBaseConfig{" +
                "extraParameters='" + extraParameters + '\'' +
                ", parallelCount=" + parallelCount +
                ", adUnitName=" + adUnitName +
                ", isCloseReload=" + closeReload +
                ", isFailReload=" + failReload +
                ", cacheSize=" + cacheSize +
                ", reloadTime=" + reloadTime +
                ", timeout=" + timeout +
                ", memoryLimit=" + memoryLimit+
                ", ids=" + idConfigStr.toString() +
                '}';
    }
}
