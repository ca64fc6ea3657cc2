/*
 * Decides whether the current user falls inside an ad unit's user value band, and records the eCPM
 * values that feed that decision. refreshUserValues needs OxAdSdkManager's context; it reloads the
 * period settings into UserValueStore and replaces the in-memory bands from OxAdConfigManager.
 * isHitUserValueSegment looks up a band by unit ID and compares it with the value the current
 * ValueStore strategy reports for the unit name. handleEcpm writes into that same strategy, and
 * initPeriods clears it whenever a user value config exists, so values recorded before a refresh
 * are dropped.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.HashMap;
import java.util.Map;

public class UserValueTracker {

    // Singleton instance
    public static volatile UserValueTracker instance;

    /**
     * Keyed by ad unit ID; isHitUserValueSegment casts each value to AdPair.
     */
    public final Map userValues;


    public UserValueTracker() {
        userValues = new HashMap<>();
    }

    public static UserValueTracker getInstance() {
        if (instance == null) {
            synchronized (UserValueTracker.class) {
                if (instance == null) {
                    instance = new UserValueTracker();
                }
            }
        }
        return instance;
    }

    public void refreshUserValues() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context != null) {
            UserValueStore.getInstance().initialize(context);
            initPeriods(context);
            // Clearing first replaces the map instead of merging it, so a unit missing from the
            // new config loses its band.
            userValues.clear();
            userValues.putAll(OxAdConfigManager.getInstance().getUserValues());
        }
    }

    public void initPeriods(Context context) {
        try {
            if (context != null) {
                UserValueStore.getInstance().initialize(context);
            }

            // With no config, the store keeps its previous settings and is not cleared.
            if (OxAdConfigManager.getInstance().getUserValueConfig() != null) {
                String order = OxAdConfigManager.getInstance().getUserValueConfig().getOrder();
                String version = OxAdConfigManager.getInstance().getUserValueConfig().getVersion();
                String function = OxAdConfigManager.getInstance().getUserValueConfig().getFunction();
                double factor = OxAdConfigManager.getInstance().getUserValueConfig().getFactor();
                String durationPeriods = OxAdConfigManager.getInstance().getUserValueConfig().getDuration();
                String quantityPeriods = OxAdConfigManager.getInstance().getUserValueConfig().getQuantity();
                String summaryPeriods = String.valueOf(OxAdConfigManager.getInstance().getUserValueConfig().getSummary());

                Logger.debug("OxUserValueManager", "initPeriodsByFirebase Firebase Config [order : " + order
                        + ", version : " + version
                        + ", function : " + function
                        + ", factor : " + factor
                        + ", durationPeriods : " + durationPeriods
                        + ", quantityPeriods : " + quantityPeriods
                        + ", summaryPeriods : " + summaryPeriods
                        + "]");

                UserValueStore.getInstance().setOrder(order);
                UserValueStore.getInstance().setOrderVersion(version);
                UserValueStore.getInstance().setFunction(function);
                // The factor is narrowed from double to float for storage.
                UserValueStore.getInstance().setFactor((float) factor);
                UserValueStore.getInstance().setDuration(durationPeriods);
                UserValueStore.getInstance().setQuantity(quantityPeriods);
                UserValueStore.getInstance().setSummary(summaryPeriods);

                // Clear store everytime init periods
                clearStore();
            }
        } catch (Exception e) {
            Logger.debug("OxUserValueManager", "initPeriodsByFirebase : " + e.getMessage());
            // Reports the order and function currently in the store, which are the newly set ones
            // if the failure came after the setters.
            AdEvents.logAdUserValueError(
                    UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "UserValue Firebase Error : " + e.getMessage());
        }
    }

    public boolean isHitUserValueSegment(String adUnitName, String adUnitID) {

        Logger.debug("OxUserValueManager", "isHitUserValueSegment adUnitName -> " + adUnitName + ", adUnitID -> " + adUnitID);
        // Every missing input counts as a hit: an empty name, an empty map, no band for this ID,
        // or a band whose two ends are equal.
        if (TextUtils.isEmpty(adUnitName)) {
            logUserValueSegment(adUnitName, adUnitID, true, "adUnitName is null", -1f, -1d, -1d);
            return true;
        }

        if (userValues.isEmpty()) {
            logUserValueSegment(adUnitName, adUnitID, true, "UserValueMap is null/empty", -1f, -1d, -1d);
            return true;
        }

        // The band is looked up by unit ID, while the user value below is read by unit name.
        AdPair userValueConfig = (AdPair) userValues.get(adUnitID);

        if (userValueConfig == null) {
            logUserValueSegment(adUnitName, adUnitID,true,
                    "UserValueConfig is null", -1f, -1d, -1d);
            return true;
        }

        double high = userValueConfig.getHigh();
        double low = userValueConfig.getLow();

        if (high == low) {
            logUserValueSegment(adUnitName, adUnitID, true, "High equal to Low", -1f, high, low);
            return true;
        }

        float userValue = getUserValueByAdUnitName(adUnitName);
        // The band includes low and excludes high. With low 0.5 and high 2.0, a value of 0.5 is a
        // hit and 2.0 is not. If high is below low, nothing can hit.
        boolean isHit = userValue >= low && userValue < high;

        logUserValueSegment(adUnitName, adUnitID, isHit, "", userValue, high, low);

        return isHit;
    }

    public float getUserValueByAdUnitName(String adUnitName) {

        try {
            ValueStore strategy = StrategyFactory.getInstance().getStrategy();

            // A missing strategy or any exception yields 0, which counts as a hit only when the
            // band's low end is at most 0.
            if (strategy == null) return 0;

            float userValueFloat = strategy.getFloat(adUnitName);
            Logger.debug("OxUserValueManager", "getUserValueByAdUnitName userValue == " + userValueFloat);

            if (userValueFloat == 0) return 0;

            return userValueFloat;

        } catch (Exception exception) {
            Logger.debug("OxUserValueManager", "getUserValueByAdUnitName : " + exception.getMessage());
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "Get Waterfall By Ecpm Error : " + exception.getMessage());
        }

        return 0;
    }

    public void saveUserValue(String adUnitName, float userValue) {
        // The suffix is appended with no separator: unit "main" gives the key
        // "mainuv_target_user_value".
        UserValueStore.getInstance().putCachedFloat(adUnitName + SuffixKeys.targetUserValueKey, userValue);
    }

    public void handleEcpm(double ecpm, String adUnitName) {

        try {
            Logger.debug("OxUserValueManager", "handleEcpm adUnitName == " + adUnitName + ", ecpm == " + ecpm);

            String order = UserValueStore.getInstance().getOrder();

            Logger.debug("OxUserValueManager", "handleEcpm Order == " + order);

            ValueStore strategy = StrategyFactory.getInstance().getStrategy();
            if (strategy != null) {
                // The eCPM is narrowed to float and passed before the unit name; the order read
                // above is only logged.
                strategy.putFloat((float) ecpm, adUnitName);
            }

        } catch (Exception exception) {
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "handleEcpm Error : " + exception.getMessage());
            Logger.debug("OxUserValueManager", "handleEcpm Error == " + exception.getMessage());
        }
    }

    public final void logUserValueSegment(String adUnitName, String adUnitID,
                                     boolean isHit, String reason, float uv, double high, double low) {
        Logger.debug("OxUserValueManager", "isHitUserValueSegment isHit -> " + isHit);

        // uv, high and low are -1 when no comparison was made, and reason is empty when one was.
        AdEvents.logAdUserValueHit(adUnitName,
                adUnitID,
                String.valueOf(isHit),
                reason,
                String.valueOf(uv),
                String.valueOf(high),
                String.valueOf(low));
    }

    public final void clearStore() {
        ValueStore strategy = StrategyFactory.getInstance().getStrategy();
        // With no strategy available, clearing does nothing.
        if (strategy != null) {
            strategy.clear();
        }
    }
}
