/*
 * Spaces out ads that share an interval group across ad units. A unit whose interval type is 1
 * records its show time for its group. A unit whose type is 2 is blocked while fewer than
 * intervalTime seconds have passed since that group's last recorded show. Times are kept in a
 * ConcurrentHashMap keyed by group and mirrored to SharedPreferences; reads fall back to
 * preferences and repopulate the map. Unit configs are found by name in the list from
 * OxAdConfigManager.
 */
package com.adsdk.core;

import android.content.SharedPreferences;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalStrategy {
    /**
     * Maps group number to epoch-millisecond show time, using boxed Integer keys and Long values
     * in a raw-typed Map.
     */
    public final Map lastShowTimes;

    public abstract static class InstanceHolder {
        /**
         * Holder idiom: the instance is created when InstanceHolder is first initialised, which
         * the JVM does once and thread-safely.
         */
        public static final GlobalStrategy INSTANCE = new GlobalStrategy();

        public static GlobalStrategy getInstance() {
            return INSTANCE;
        }
    }

    public static GlobalStrategy getInstance() {
        return InstanceHolder.getInstance();
    }

    public GlobalStrategy() {
        this.lastShowTimes = new ConcurrentHashMap();
    }

    //影响它人 拦截
    public boolean isBlocked(String adUnitName) {
        if (adUnitName == null || adUnitName.isEmpty()) {
            Logger.log("OxGlobalStrategy", "isBlockedByIntervalRule: adUnitName is null or empty, not blocked");
            return false;
        }
        AdUnitConfig adConfig = findAdUnitConfig(adUnitName);
        boolean result = false;
        // A missing name, config or interval config never blocks; every early return yields false.
        if (adConfig == null || adConfig.getIntervalConfig() == null) {
            Logger.log("OxGlobalStrategy", "isBlockedByIntervalRule: config or interval null for " + adUnitName + ", not blocked");
            return result;
        }
        IntervalConfig intervalConfig = adConfig.getIntervalConfig();
        // Only type 2 units with a positive interval are checked; type 1 units record shows but
        // are never blocked here.
        if (intervalConfig.getIntervalType() != 2 || intervalConfig.getIntervalTime() <= 0) {
            Logger.log("OxGlobalStrategy", "isBlockedByIntervalRule: intervalType=" + intervalConfig.getIntervalType() + " (require AFFECTED=" + 2 + "), intervalTime=" + intervalConfig.getIntervalTime() + " for " + adUnitName + ", not blocked");
            return result;
        }
        Long lastShow = getLastShowTime(intervalConfig.getGroup());
        if (lastShow == null || lastShow <= 0) {
            Logger.log("OxGlobalStrategy", "isBlockedByIntervalRule: no valid influencer record for group=" + intervalConfig.getGroup() + ", adUnit=" + adUnitName + ", not blocked");
            return result;
        }
        long now = System.currentTimeMillis();
        long elapsedMs = now - lastShow;
        // Converts seconds to ms. For example, intervalTime 30 with a show 12000 ms ago gives
        // 12000 < 30000, so the unit is blocked; from 30000 ms on it is not.
        long requiredMs = intervalConfig.getIntervalTime() * 1000L;
        boolean blocked = elapsedMs < requiredMs;
        if (blocked) {
            Logger.log("OxGlobalStrategy", "Blocked adUnitName=" + adUnitName + ", group=" + intervalConfig.getGroup() + ", elapsedMs=" + elapsedMs + ", requiredMs=" + requiredMs);
        } else {
            Logger.log("OxGlobalStrategy", "Not blocked adUnitName=" + adUnitName + ", group=" + intervalConfig.getGroup() + ", elapsedMs=" + elapsedMs + ", requiredMs=" + requiredMs);
        }
        return blocked;
    }

    //影响它人 记录
    public void recordShow(String adUnitName) {
        if (adUnitName == null || adUnitName.isEmpty()) {
            Logger.log("OxGlobalStrategy", "onAdClosed: adUnitName null or empty, ignored");
            return;
        }
        AdUnitConfig adConfig = findAdUnitConfig(adUnitName);
        if (adConfig == null || adConfig.getIntervalConfig() == null) {
            Logger.log("OxGlobalStrategy", "onAdClosed: no config or interval for " + adUnitName + ", ignored");
            return;
        }
        IntervalConfig intervalConfig = adConfig.getIntervalConfig();
        // Only type 1 units with a positive interval record, so a type 2 unit's own show never
        // restarts its group's wait.
        if (intervalConfig.getIntervalType() != 1 || intervalConfig.getIntervalTime() <= 0) {
            Logger.log("OxGlobalStrategy", "onAdClosed: intervalType=" + intervalConfig.getIntervalType() + " (require INFLUENCER=" + 1 + "), intervalTime=" + intervalConfig.getIntervalTime() + " for " + adUnitName + ", ignored");
            return;
        }
        long timestamp = System.currentTimeMillis();
        // Memory is written first, so isBlocked sees the new time at once; the preference write
        // below uses apply and completes asynchronously.
        lastShowTimes.put(intervalConfig.getGroup(), timestamp);
        saveLastShowTime(intervalConfig.getGroup(), timestamp);
        Logger.log("OxGlobalStrategy", "Recorded influencer show for adUnitName=" + adUnitName + ", group=" + intervalConfig.getGroup() + ", intervalTime=" + intervalConfig.getIntervalTime());
    }

    public final Long getLastShowTime(int group) {
        // The int group is autoboxed to Integer, matching the key type used by the put in
        // recordShow.
        Long fromMemory = (Long) lastShowTimes.get(group);
        if (fromMemory != null) {
            return fromMemory;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return null;
        }
        long stored = prefs.getLong("group_last_show_" + group, 0L);
        // 0 is the default for a missing key, so only positive stored times count; a hit is cached
        // back into memory for later reads.
        if (stored > 0) {
            lastShowTimes.put(group, stored);
            return stored;
        }
        return null;
    }

    public final void saveLastShowTime(int group, long timestamp) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return;
        }
        prefs.edit().putLong("group_last_show_" + group, timestamp).apply();
    }

    public final SharedPreferences getPreferences() {
        // Reads the prefs field of the SdkPreferences singleton directly; both callers handle a
        // null result.
        return SdkPreferences.getInstance().prefs;
    }

    public final AdUnitConfig findAdUnitConfig(String adUnitName) {
        // Linear scan; if several configs share the name, the first match wins. adUnitName must be
        // non-null here, which both callers check beforehand.
        List<AdUnitConfig> configs = OxAdConfigManager.getInstance().getAllAdUnitBaseConfigsWithInterval();
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        for (AdUnitConfig config : configs) {
            if (config != null && adUnitName.equals(config.getAdUnitName())) {
                return config;
            }
        }
        return null;
    }
}
