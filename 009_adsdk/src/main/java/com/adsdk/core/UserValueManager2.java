/*
 * A singleton that ties ad configuration to user-value tracking. refreshUserValues initializes
 * UserValueStore, copies the config settings into it, resets the active strategy and reloads the
 * per-unit threshold map. handleEcpm feeds samples to the strategy from StrategyFactory, and
 * getUserValueByAdUnitName reads the result back. isHitUserValueSegment tests that result against
 * the ad unit's bounds. Failures are logged and give defaults instead of exceptions.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.HashMap;
import java.util.Map;

public class UserValueManager2 {

    public static volatile UserValueManager2 instance;
    /**
     * A raw map from ad unit ID to threshold settings. Lookups cast the values to ThresholdConfig,
     * and the HashMap has no synchronization.
     */
    public final Map userValues;

    public UserValueManager2() {
        userValues = new HashMap();
    }

    public static UserValueManager2 getInstance() {
        if (instance == null) {
            synchronized (UserValueManager2.class) {
                if (instance == null) {
                    instance = new UserValueManager2();
                }
            }
        }
        return instance;
    }

    public void refreshUserValues() {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without a context nothing is refreshed, and the previous threshold map stays.
        if (context != null) {
            UserValueStore.getInstance().initialize(context);
            initPeriodsByFirebase(context);
            // clear followed by putAll replaces the map contents instead of merging them.
            userValues.clear();
            userValues.putAll(OxAdConfigManager.getInstance().getUserValues());
        }
    }

    public void initPeriodsByFirebase(Context context) {
        try {
            if (context != null) {
                UserValueStore.getInstance().initialize(context);
            }
            // With no config, the store keeps its earlier settings and the strategy is not reset.
            if (OxAdConfigManager.getInstance().getUserValueConfig() != null) {
                String order = OxAdConfigManager.getInstance().getUserValueConfig().getOrder();
                String version = OxAdConfigManager.getInstance().getUserValueConfig().getVersion();
                String function = OxAdConfigManager.getInstance().getUserValueConfig().getFunction();
                double factor = OxAdConfigManager.getInstance().getUserValueConfig().getFactor();
                String durationPeriods = OxAdConfigManager.getInstance().getUserValueConfig().getDuration();
                String quantityPeriods = OxAdConfigManager.getInstance().getUserValueConfig().getQuantity();
                // The summary is stored as text, for example 1.5 becomes "1.5" and 0 becomes
                // "0.0".
                String summaryPeriods = String.valueOf(OxAdConfigManager.getInstance().getUserValueConfig().getSummary());
                AdLog.debug("OxUserValueManager", "initPeriodsByFirebase Firebase Config [order : " + order
                        + ", version : " + version + ", function : " + function
                        + ", factor : " + factor + ", durationPeriods : " + durationPeriods + ", quantityPeriods : " + quantityPeriods + ", summaryPeriods : " + summaryPeriods + "]");
                UserValueStore.getInstance().setOrder(order);
                UserValueStore.getInstance().setOrderVersion(version);
                UserValueStore.getInstance().setFunction(function);
                UserValueStore.getInstance().setFactor((float) factor);
                UserValueStore.getInstance().setDuration(durationPeriods);
                UserValueStore.getInstance().setQuantity(quantityPeriods);
                UserValueStore.getInstance().setSummary(summaryPeriods);
                // This runs after the store is updated, so the strategy's clear() sees the new
                // periods.
                initStrategy();
            }
        } catch (Exception e) {
            AdLog.debug("OxUserValueManager", "initPeriodsByFirebase : " + e.getMessage());
            AdEventLogger.logAdUserValueError(
                UserValueStore.getInstance().getOrder(),
                UserValueStore.getInstance().getFunction(),
                "UserValue Firebase Error : " + e.getMessage()
            );
        }
    }

    public boolean isHitUserValueSegment(String adUnitName, String adUnitID) {
        AdLog.debug("OxUserValueManager", "isHitUserValueSegment adUnitName -> " + adUnitName + ", adUnitID -> " + adUnitID);
        // An empty name counts as a hit, so no segment filtering applies.
        if (TextUtils.isEmpty(adUnitName)) {
            return true;
        }
        ThresholdConfig userValueConfig = (ThresholdConfig) userValues.get(adUnitID);

        // An empty map, no entry for the ID, or equal bounds that give a zero-width range all
        // count as a hit.
        if (userValues.isEmpty() || userValueConfig == null || userValueConfig.getUpperBound() == userValueConfig.getLowerBound()) {
            AdLog.debug("OxUserValueManager", "isHitUserValueSegment UserValueConfig is null -> " + adUnitID);
            return true;
        }
        double value = getUserValueByAdUnitName(adUnitName);

        // The range is half-open, lower <= value < upper. With bounds 2 and 5, a value of 2 hits
        // and 5 misses.
        boolean isHit = value >= userValueConfig.getLowerBound() && value < userValueConfig.getUpperBound();
        AdLog.debug("OxUserValueManager", "isHitUserValueSegment isHit -> " + isHit);
        return isHit;
    }

    public float getUserValueByAdUnitName(String adUnitName) {
        try {
            UserValueAccumulator userValueCalculation = StrategyFactory.getInstance().getStrategy();
            // Without a strategy the value is 0, which is then compared against the bounds like
            // any other value.
            if (userValueCalculation == null) return 0;

            float userValue = userValueCalculation.getFloat(adUnitName);
            AdLog.debug("OxUserValueManager", "getUserValueByAdUnitName userValue == " + userValue);
            // The ternary only turns -0 into 0; every other value passes through unchanged.
            return userValue != 0 ? userValue : 0;
        } catch (Exception e) {
            AdLog.debug("OxUserValueManager", "getUserValueByAdUnitName : " + e.getMessage());
            AdEventLogger.logAdUserValueError(
                    UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "Get Waterfall By Ecpm Error : " + e.getMessage()
            );
            return 0;
        }
    }

    public void saveUserValue(String recordKey, float autoFlushAverageEcpm) {
        // Writes to the same key that DurationEcpmHandler.getFloat reads.
        UserValueStore.getInstance().putCachedFloat(recordKey + UserValueKeys.targetUserValueKey, autoFlushAverageEcpm);
    }

    public void handleEcpm(double adEcpm, String adUnitName) {
        try {
            AdLog.debug("OxUserValueManager", "handleEcpm adUnitName == " + adUnitName + ", ecpm == " + adEcpm);
            String silk = UserValueStore.getInstance().getOrder();
            AdLog.debug("OxUserValueManager", "handleEcpm Order == " + silk);
            UserValueAccumulator userValueCalculation = StrategyFactory.getInstance().getStrategy();
            if (userValueCalculation != null) {
                // The double sample is narrowed to float before reaching the strategy.
                userValueCalculation.putFloat((float) adEcpm, adUnitName);
            }
        } catch (Exception exception) {
            AdEventLogger.logAdUserValueError(
                    UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "handleEcpm Error : " + exception.getMessage());
            AdLog.debug("OxUserValueManager", "handleEcpm Error == " + exception.getMessage());
        }
    }

    /**
     * Resets the active strategy's state by calling its clear().
     */
    public final void initStrategy() {
        UserValueAccumulator userValueCalculation = StrategyFactory.getInstance().getStrategy();
        if (userValueCalculation != null) {
            userValueCalculation.clear();
        }
    }
}
