/*
 * Decides, per ad unit, whether an ad may load or show and when a reload runs, and keeps the show
 * counters those decisions need. onReloadRequested sends each ReloadType to an immediate reload,
 * to a delayed retry that RetryManager posts on a main-thread Handler, or to network-change
 * handling. tryLoad runs an ordered chain of show checks in which the first one that blocks
 * reports its reason through the listeners and AdEvents. A show reported to handleShowResult with
 * a null reason feeds the interval, hourly and daily counters, which are guarded by this object's
 * lock, saved in SharedPreferences under a prefix built from the ad unit name, and reloaded by
 * setConfig when that name changes.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;

public class AdShowStrategy {
    private static final String TAG = "OxStrategy";

    /**
     * Shared by RetryManager for delayed retries and handed to AdHelperUtil for network changes;
     * RetryManager.reset clears everything pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RetryManager retryManager = new RetryManager();
    
    private AdUnitConfig config;
    /**
     * Retry attempts since the last reset; it is incremented even for attempts that are then
     * skipped.
     */
    private int retryAttempts;
    /**
     * Show counters and the hour/day bucket starts they belong to; a stored start that differs
     * from the current bucket means the matching count is stale.
     */
    private long lastShowTime = 0;
    private int hourlyShowCount = 0;
    private int dailyShowCount = 0;
    private long lastHourStart = 0;
    private long lastDayStart = 0;
    /**
     * Unit name whose counters are currently loaded; it starts empty, so a null or unnamed config
     * does not trigger a load.
     */
    private String lastConfigKey = "";

    public enum ReloadType {
        CLOSE_RELOAD,
        SHOW_FAIL_RELOAD,
        FAIL_RELOAD,
        NETWORK_RELOAD
    }

    public void onReloadRequested(Context context, AdConfigHelper configHelper, 
                                   ReloadType reloadType, boolean shouldRetry, 
                                   Runnable reloadAction, boolean isNetworkLost) {
        Logger.debug(TAG, "Checking reload for type: " + reloadType);
        
        if (configHelper == null) {
            return;
        }
        
        // A true result from canShowAd for this format suppresses every reload type;
        // shouldRestrictLoad treats the same result as a URL restriction.
        if (DeepLinkManager.getInstance().canShowAd(context, configHelper.getAdUnitFormat())) {
            return;
        }
        
        switch (reloadType) {
            case CLOSE_RELOAD:
                closeReload(context, reloadAction);
                break;
            case SHOW_FAIL_RELOAD:
                showFailReload(context, reloadAction);
                break;
            case FAIL_RELOAD:
                // Only failed loads go through the counted, delayed retry path; the other types
                // reload at once or defer to AdHelperUtil.
                retryManager.retryFailedLoad(context, shouldRetry, reloadAction);
                break;
            case NETWORK_RELOAD:
                onNetworkChanged(context, isNetworkLost, reloadAction, mainHandler);
                break;
            default:
                Logger.debug(TAG, "No reload action for type: " + reloadType);
                break;
        }
    }
    /**
     * Inner class so it can read config and change the outer retryAttempts and mainHandler
     * directly.
     */
    private class RetryManager {
        void retryFailedLoad(Context context, boolean shouldRetry, Runnable retryAction) {
            if (!canRetry(context)) return;
            
            // Incremented before the cap check, so the first retry is attempt 1 and its delay is
            // computed from the new count.
            retryAttempts++;
            
            if (isExceedingMaxRetries(shouldRetry)) {
                Logger.debug(TAG, "Skip retry: attempt=" + retryAttempts + ", isNotMaxAd=" + shouldRetry);
                return;
            }
            
            postRetry(retryAction);
        }
        
        void reset() {
            retryAttempts = 0;
            mainHandler.removeCallbacksAndMessages(null);
        }
        
        private boolean canRetry(Context context) {
            if (config == null || config.getIdConfigs().isEmpty()) {
                return false;
            }
            
            if (!config.isRetryEnabled()) {
                Logger.debug(TAG, "Retry disabled by config");
                return false;
            }
            
            if (!AppUtils.isNetworkAvailable(context)) {
                Logger.debug(TAG, "No network available for retry");
                return false;
            }
            
            return true;
        }
        
        private boolean isExceedingMaxRetries(boolean shouldRetry) {
            // The cap applies only when shouldRetry is true: attempt 7 and later are then skipped;
            // with shouldRetry false, retries continue without limit.
            return retryAttempts > 6 && shouldRetry;
        }
        
        private void postRetry(Runnable retryAction) {
            long delay = getRetryDelay();
            Logger.debug(TAG, "Scheduling retry in " + delay + "ms, attempt=" + retryAttempts);
            // Posted, not run, so the reload happens on the main thread after the backoff delay
            // and can be cancelled by reset.
            mainHandler.postDelayed(retryAction, delay);
        }
        
        private long getRetryDelay() {
            // The delay comes from AdHelperUtil for the current attempt count and the unit's retry
            // delay config; without a config it is a fixed 2 ms.
            return (config == null) ? 2 : AdHelperUtil.getRetryDelayMillis(retryAttempts, config.getRetryDelayConfig());
        }
    }
    public void closeReload(Context context, Runnable reloadAction) {
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
        Logger.debug(TAG, "Close reload - network: " + isNetworkAvailable);
        
        // Reloading after close needs all three: a config, auto-reload enabled in it, and a
        // network.
        if (config != null && config.isAutoReloadEnabled() && isNetworkAvailable) {
            Logger.debug(TAG, "Executing close reload");
            reloadAction.run();
        } else {
            Logger.debug(TAG, "Close reload skipped - config: " + (config != null && config.isAutoReloadEnabled()));
        }
    }
    public void showFailReload(Context context, Runnable reloadAction) {
        boolean hasNetwork = AppUtils.isNetworkAvailable(context);
        Logger.debug(TAG, "Show fail reload - network: " + hasNetwork);
        
        // Unlike closeReload, this path ignores the auto-reload setting and needs only a network.
        if (!hasNetwork) {
            Logger.debug(TAG, "Show fail reload skipped - no network");
            return;
        }
        
        Logger.debug(TAG, "Executing show fail reload");
        reloadAction.run();
    }

    private void onNetworkChanged(Context context, boolean networkLost, 
                                   Runnable reloadAction, Handler handler) {
        boolean isNetworkConnected = AppUtils.isNetworkAvailable(context);
        Logger.debug(TAG, "Network change - available: " + isNetworkConnected + ", ad ready: " + networkLost);
        
        // Auto-reload from config tells AdHelperUtil whether it may reload; the decision and any
        // posting on the handler happen there.
        boolean canRetry = config != null && config.isAutoReloadEnabled();
        AdHelperUtil.onNetworkChanged(isNetworkConnected, networkLost, canRetry, 
                reloadAction, handler);
    }

    public boolean shouldRestrictLoad(Context context, AdConfigHelper configHelper, OxAdListener adListener) {
        AdInstance adInstance = configHelper.getAdUnitInfo();

        // Checks run in this order and stop at the first hit: remote placement restriction, no
        // filtered ids, then the canShowAd URL check.
        if (isPlacementRestricted(adInstance)) {
            Logger.debug(TAG, "Load ad restricted for: " + adInstance.getAdType());
            failLoad(adInstance, adListener, "Ad Load Restrict");
            return true;
        }

        if (configHelper.getIdConfigs().isEmpty()) {
            failLoad(adInstance, adListener, "No filtered ids");
            return true;
        }

        if (DeepLinkManager.getInstance().canShowAd(context, configHelper.getAdUnitFormat())) {
            failLoad(adInstance, adListener, "URL restrict");
            return true;
        }

        return false;
    }

    private boolean isPlacementRestricted(AdInstance adInstance) {
        return RemoteConfigManager.getInstance().shouldRestrictLoad(adInstance.getPlacementId());
    }

    public void failLoad(AdInstance adInstance, OxAdListener adListener, String reason) {
        // The status is set even without a listener; with one, the reason is stored as the request
        // id before the failure event is logged and the listener is told.
        adInstance.setStatus("Ad load failed");
        if (adListener != null) {
            adInstance.setRequestId(reason);
            AdEvents.logAdFailed(adInstance, null);
            adListener.onAdLoadFailed(adInstance.getAdType(), reason);
        }
        Logger.debug(TAG, "Ad load restricted: " + adInstance.getAdType());
    }
    public boolean tryLoad(AdInstance adInstance, AdEventParams adParams, boolean isReady,
                         OxAdListener adListener, AdEventListener eventListener) {
        return shouldBlock(adInstance, adParams, isReady, adListener, eventListener);
    }

    // Returns true when the show has to be blocked
    private boolean shouldBlock(AdInstance adInstance, AdEventParams adParams, boolean isReady, 
                                OxAdListener adListener, AdEventListener eventListener) {
        // Short-circuit order matters: only the first failing check reports, and the frequency
        // check runs last, so its counters are consulted only after the placement, readiness,
        // memory and global-interval checks pass. checkReady returns true when ready, hence the
        // negation; an ad that is not ready reports "Ad Not Ready" and no later check runs.
        return checkPlacementRestriction(adInstance, adListener, isReady, adParams, eventListener)
                || !checkReady(isReady, adInstance, adParams, eventListener)
                || checkMemoryLimit(adInstance, adParams, eventListener)
                || checkGlobalInterval(adInstance, adParams, eventListener)
                || checkFrequencyLimits(adInstance, adParams, eventListener);
    }

    public void failShow(AdInstance adInstance, OxAdListener adListener, boolean isReady) {
        // Marks the instance as not shown before logging the restricted show event.
        adInstance.setLoadState(isReady, false);
        AdEvents.logAdShow(adInstance, "Ad Show Restrict");
        adInstance.setStatus("Ad load failed");
        if (adListener != null) {
            adInstance.setRequestId("Ad Show Restrict");
            AdEvents.logAdFailed(adInstance, null);
            adListener.onAdDisplayFailed(adInstance.getAdType(), "Ad Show Restrict");
        }
        Logger.debug(TAG, "Ad show restricted: " + adInstance.getAdType());
    }

    public void callShowFailed(String reason, AdEventListener eventListener, AdEventParams adParams) {
        if (eventListener != null) {
            // All show failures reported from this class use error code -1.
            eventListener.onAdShowFailed(adParams, -1, reason);
        } else {
            Logger.error(TAG, "callAdShowFailed: listener or adParams is null");
        }
    }

    public void handleShowResult(String reason, AdInstance adInstance, boolean isReady) {
        // Only the not-ready reason gets the instance status appended; other reasons are logged as
        // given.
        if ("Ad Not Ready".equals(reason)) {
            reason = appendReason(reason, adInstance);
        }

        adInstance.setLoadState(isReady, false);
        AdEvents.logAdShow(adInstance, reason);
        // A null reason means the show went ahead: the start time is cleared and the show is
        // counted toward the frequency limits.
        if (reason == null) {
            adInstance.setShowStartTime(0);
            recordShow();
        }
    }

    public String appendReason(String reason, AdInstance adInstance) {
        if (reason == null) {
            return null;
        }
        String separator = ", ";
        String reasonDetail = "Reason: " + adInstance.getStatus();
        // Side effect: stamps the show start time while building the text; for example "Ad Not
        // Ready" becomes "Ad Not Ready, Reason: " followed by the instance status.
        adInstance.setShowStartTime(System.currentTimeMillis());
        reason = reason + separator + reasonDetail;
        return reason;
    }

    private boolean checkFrequencyLimits(AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener) {
        if (config == null) {
            return false;
        }

        final long now = System.currentTimeMillis();
        final int intervalSeconds = config.getShowIntervalSeconds();
        final int hourlyLimit = config.getHourlyShowLimit();
        final int dailyLimit = config.getDailyShowLimit();
        final int dailyPassedLevelLimit = config.getDailyPassedLevelLimit();

        // Each limit is off when its config value is 0 or less. Interval example: 30 s configured
        // and the last show 10 s ago gives elapsed 10000 < 30000, so the show is blocked; with no
        // show recorded yet, lastShowTime is 0 and the check is skipped.
        if (intervalSeconds > 0 && lastShowTime > 0) {
            final long elapsed = now - lastShowTime;
            if (elapsed < intervalSeconds * 1000L) {
                Logger.debug(TAG, "Frequency interval limit: elapsed " + elapsed + "ms < " + intervalSeconds + "s");
                recordRestriction(adInstance, adParams, eventListener, "frequency_interval_limit");
                return true;
            }
        }

        if (hourlyLimit > 0) {
            final long currentHourStart = AppUtils.getCurrentHourStart();
            synchronized (this) {
                // When the hour has moved on, the stale count is dropped before comparing, so a
                // new hour starts at 0.
                if (currentHourStart != lastHourStart) {
                    hourlyShowCount = 0;
                    lastHourStart = currentHourStart;
                }
                if (hourlyShowCount >= hourlyLimit) {
                    Logger.debug(TAG, "Hourly frequency limit reached: " + hourlyShowCount + "/" + hourlyLimit);
                    recordRestriction(adInstance, adParams, eventListener, "frequency_hourly_limit");
                    return true;
                }
            }
        }

        if (dailyLimit > 0) {
            final long currentDayStart = AppUtils.getCurrentDayStart();
            synchronized (this) {
                if (currentDayStart != lastDayStart) {
                    dailyShowCount = 0;
                    lastDayStart = currentDayStart;
                }
                // Blocks once the count equals the limit: with a limit of 5 and 5 shows today, the
                // sixth is refused.
                if (dailyShowCount >= dailyLimit) {
                    Logger.debug(TAG, "Daily frequency limit reached: " + dailyShowCount + "/" + dailyLimit);
                    recordRestriction(adInstance, adParams, eventListener, "frequency_daily_limit");
                    return true;
                }
            }
        }

        if (dailyPassedLevelLimit > 0) {
            int passedLevel = SdkPreferences.getInstance().getDailyPassedLevelCount();
            // This one works the other way round: shows are blocked until the day's passed-level
            // count reaches the limit, e.g. a limit of 3 with 2 passed levels blocks.
            if (passedLevel < dailyPassedLevelLimit) {
                Logger.debug(TAG, "Daily passed level limit not reached: " + passedLevel + " < " + dailyPassedLevelLimit);
                recordRestriction(adInstance, adParams, eventListener, "frequency_daily_level_limit");
                return true;
            }
        }

        return false;
    }
    private void recordRestriction(AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener,
                                   String reason) {
        // The restriction reason is stored in the request id field, as in failLoad.
        adInstance.setRequestId(reason);
        AdEvents.logAdShow(adInstance, reason);
        if (eventListener != null) {
            eventListener.onAdShowFailed(adParams, -1, reason);
        }
    }

    private void recordShow() {
        if (config == null) {
            // Without a config no show is counted or saved.
            return;
        }
        final long now = System.currentTimeMillis();
        synchronized (this) {
            lastShowTime = now;
            final long currentHourStart = AppUtils.getCurrentHourStart();
            // A new bucket starts its count at 1 for this show instead of incrementing the stale
            // count.
            if (currentHourStart != lastHourStart) {
                hourlyShowCount = 1;
                lastHourStart = currentHourStart;
            } else {
                hourlyShowCount++;
            }
            final long currentDayStart = AppUtils.getCurrentDayStart();
            if (currentDayStart != lastDayStart) {
                dailyShowCount = 1;
                lastDayStart = currentDayStart;
            } else {
                dailyShowCount++;
            }
            // Saved inside the lock so the stored values come from one consistent snapshot.
            saveCounters();
        }
        Logger.debug(TAG, "Record show: hourly=" + hourlyShowCount + ", daily=" + dailyShowCount);
    }

    private void loadCounters() {
        synchronized (this) {
            SharedPreferences prefs = getPreferences();
            if (prefs == null) return;
            final String prefix = getPrefKeyPrefix();
            lastShowTime = prefs.getLong(prefix + "last_show", 0);
            hourlyShowCount = prefs.getInt(prefix + "hourly_count", 0);
            dailyShowCount = prefs.getInt(prefix + "daily_count", 0);
            // Missing bucket starts default to the current hour and day, so a unit with no saved
            // data starts fresh in the current buckets.
            lastHourStart = prefs.getLong(prefix + "last_hour_start", AppUtils.getCurrentHourStart());
            lastDayStart = prefs.getLong(prefix + "last_day_start", AppUtils.getCurrentDayStart());
        }
    }

    private void saveCounters() {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        final String prefix = getPrefKeyPrefix();
        // apply() writes asynchronously; each key is the unit prefix plus a fixed suffix, e.g.
        // unit name "unitA" gives "unitA_hourly_count".
        prefs.edit()
                .putLong(prefix + "last_show", lastShowTime)
                .putInt(prefix + "hourly_count", hourlyShowCount)
                .putInt(prefix + "daily_count", dailyShowCount)
                .putLong(prefix + "last_hour_start", lastHourStart)
                .putLong(prefix + "last_day_start", lastDayStart)
                .apply();
    }

    private SharedPreferences getPreferences() {
        return SdkPreferences.getInstance().prefs;
    }

    private String getPrefKeyPrefix() {
        String unitId = config != null ? config.getAdUnitName() : "";
        // A null config or an empty unit name falls back to the "unknown_" prefix.
        if (TextUtils.isEmpty(unitId)) unitId = "unknown";
        return unitId + "_";
    }

    public void setConfig(AdUnitConfig config) {
        this.config = config;
        final String current = (config != null) ? config.getAdUnitName() : "";
        // Counters are reloaded only when the unit name changes, so setting the same unit again
        // keeps the in-memory counts; a null config maps to "" and, from the initial empty key,
        // loads nothing.
        if (!TextUtils.equals(lastConfigKey, current)) {
            lastConfigKey = current;
            loadCounters();
        }
    }

    public void resetRetry() {
        retryManager.reset();
        Logger.debug(TAG, "Retry state reset");
    }

    private boolean checkGlobalInterval(AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener) {
        // check the global show interval
        if (GlobalStrategy.getInstance().isBlocked(adInstance.getAdType())) {
            callShowFailed("global_interval_limit", eventListener, adParams);
            handleShowResult("global_interval_limit", adInstance, false);
            return true;
        }
        return false;
    }

    private boolean checkPlacementRestriction(AdInstance adInstance, OxAdListener adListener,
                                              boolean isReady, AdEventParams adParams, AdEventListener eventListener) {
        if (RemoteConfigManager.getInstance().shouldRestrictShow(adInstance.getPlacementId())) {
            Logger.debug(TAG, "Show ad restricted for placement: " + adInstance.getAdType());
            failShow(adInstance, adListener, isReady);
            recordRestriction(adInstance, adParams, eventListener, "Ad Show Restrict");
            return true;
        }
        return false;
    }

    private boolean checkReady(boolean isReady, AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener) {
        if (!isReady) {
            notReady(adInstance, adParams, eventListener);
            return false;
        }
        return true;
    }

    private boolean checkMemoryLimit(AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener) {
        if (config == null) {
            return false;
        }
        // A memory-limit block logs its own event and notifies the event listener but does not go
        // through handleShowResult.
        if (OxRemoteConfigHelper.isMemoryLimitReached(config)) {
            AdEvents.logAdMemoryLimited(adInstance);
            callShowFailed("Memory limit reached", eventListener, adParams);
            return true;
        }
        return false;
    }
    
    private void notReady(AdInstance adInstance, AdEventParams adParams, AdEventListener eventListener) {
        callShowFailed("Ad Not Ready", eventListener, adParams);
        handleShowResult("Ad Not Ready", adInstance, false);
    }

    public void destroy() {
        // Cancels pending retries and clears only the in-memory counters; saved preferences and
        // lastConfigKey are kept, so setConfig with the same unit name will not reload them.
        retryManager.reset();
        synchronized (this) {
            lastShowTime = 0;
            hourlyShowCount = 0;
            dailyShowCount = 0;
            lastHourStart = 0;
            lastDayStart = 0;
        }
        Logger.debug(TAG, "OxStrategy destroyed");
    }
}
