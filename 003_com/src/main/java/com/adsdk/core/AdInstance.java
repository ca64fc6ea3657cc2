/*
 * Holds the mutable state of one ad attempt for a placement: load, show and shown timestamps,
 * loading/loaded/failed flags, a readable status string, and metadata such as adapter name,
 * request id, price and unit config. Timing getters subtract a stored timestamp from the current
 * wall-clock time through elapsedSince. They are only meaningful after the matching timestamp is
 * set; before that the field is 0, so the result equals the current epoch millis. Fields are
 * public and unsynchronized, so callers may also write them directly.
 */
package com.adsdk.core;

public class AdInstance {
    public final String placementId;
    public final String adType;
    public long loadStartTime;
    public long showStartTime;
    public long shownTime;
    public String status;
    public String requestId;
    public long lastLoadTime;
    public boolean isLoaded;
    public boolean isFailed;
    public boolean isLoading;
    public String adapterName;
    public String extraInfo;
    public String errorMessage;
    public double price;
    public AdUnitConfig config;

    public AdInstance(String placementId, String adType) {
        this.placementId = placementId;
        this.adType = adType;
    }

    /**
     * Wall-clock difference in milliseconds: a ts taken 1500 ms ago returns 1500, and a ts of 0
     * returns the full current epoch value.
     */
    public final long elapsedSince(long ts) {
        return System.currentTimeMillis() - ts;
    }

    /**
     * isLoading takes the argument rather than true, so passing false records start times without
     * marking the instance as loading; the two timestamps come from separate clock reads and may
     * differ slightly.
     */
    public void startLoading(boolean isSegCanLoad) {
        loadStartTime = System.currentTimeMillis();
        lastLoadTime = System.currentTimeMillis();
        isLoading = isSegCanLoad;
        status = "Ad is loading";
        Logger.debug("adStatus " + status);
    }

    public void setAdapterInfo(String adapterName, String requestId, String status) {
        this.adapterName = adapterName;
        this.requestId = requestId;
        this.status = status;
    }

    /**
     * shownTime set here is the base that getShownElapsed measures from.
     */
    public void markShown() {
        status = "Ad has already shown";
        this.shownTime = System.currentTimeMillis();
    }

    public boolean isLoading() { return isLoading; }
    public String getAdapterName() { return adapterName; }
    public void setShowStartTime(long ts) { this.showStartTime = ts; }
    public String getExtraInfo() { return extraInfo; }
    public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public boolean isFailed() { return isFailed; }
    public boolean isLoaded() { return isLoaded; }
    /**
     * Overwrites both outcome flags together and leaves isLoading untouched, so callers clear
     * loading separately.
     */
    public void setLoadState(boolean isLoaded, boolean isError) {
        this.isLoaded = isLoaded;
        this.isFailed = isError;
    }
    public long getShowElapsed() { return elapsedSince(showStartTime); }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public long getLoadElapsed() { return elapsedSince(loadStartTime); }
    public void setConfig(AdUnitConfig config) { this.config = config; }
    public String getAdapterLabel() { return AdFormat.getMaxCaseByPrilaRenCase(placementId); }
    public long getLastLoadTime() { return lastLoadTime; }
    public void setPrice(double price) { this.price = price; }
    public double getPrice() { return price; }
    public String getAdType() { return adType; }
    public String getPlacementId() { return placementId; }
    public long getShownElapsed() { return elapsedSince(shownTime); }

}
