/*
 * Resolves a user-value segment number for each ad unit id, preferring the segment the current
 * Waterfall reports and falling back to defaults read from manifest meta-data. initialize sets up
 * UserValuePreferences and then loads those defaults. initPeriodsFromRemoteConfig copies remote
 * config values into the preferences and then refreshes the waterfall, so segments can change
 * after it runs. getSegmentsForInitSdk gathers one resolved segment per unit id that has a
 * default.
 */
package com.adsdk.admob;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.ad.config.OxRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * User Value Manager
 */

public class UserValueManager {
    public boolean initialized = false;
    /**
     * volatile together with the double-checked lock in getInstance ensures other threads see a
     * fully built instance.
     */
    public static volatile UserValueManager instance;
    public final Map<String, Integer> pendingSegments = new HashMap<>();
    public final Map<String, Integer> segmentsByAdUnit = new HashMap<>();

    public static UserValueManager getInstance() {
        if (instance == null) {
            synchronized (UserValueManager.class) {
                if (instance == null) {
                    instance = new UserValueManager();
                }
            }
        }
        return instance;
    }

    public void initialize() {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without an SDK context nothing is loaded, and the default segments stay empty.
        if (context == null) return;

        UserValuePreferences.getInstance().initialize(context);
        loadDefaultSegments(context);
    }

    public List<Integer> getSegmentsForInitSdk() {
        List<Integer> segments = new ArrayList<>();
        // Iterates only unit ids that have a manifest default and resolves each through
        // getSegmentByAdUnitId, so the waterfall value wins. Zero or negative results are left
        // out.
        if (!segmentsByAdUnit.isEmpty()) {
            for (Map.Entry<String, Integer> entry : segmentsByAdUnit.entrySet()) {
                int segmentByAdUnitID = getSegmentByAdUnitId(entry.getKey());
                AdLogger.log("OxUserValueManager", "getSegmentForInitSdk segmentByAdUnitID : " + segmentByAdUnitID);
                if (segmentByAdUnitID > 0) {
                    segments.add(segmentByAdUnitID);
                }
            }
        }
        return segments;
    }

    public void initPeriodsFromRemoteConfig(Context context) {
        try {
            AdLogger.log("OxUserValueManager", "initPeriodsByFirebase context : " + context);
            if (initialized) {
                return;
            }

            // A null context still proceeds; if preferences were never initialized, the setters
            // below return without saving.
            if (context != null) {
                UserValuePreferences.getInstance().initialize(context);
            }
            // Each key falls back to an empty string, or 0 for the factor. The preference setters
            // ignore those fallbacks and also ignore a value when one is already stored, so the
            // first non-empty remote value persists.
            String value = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Order", "");
            String function = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Function", "");
            double factor = OxRemoteConfig.getInstance().defaultRemoteConfig().getDouble("Ad_User_Value_Factor", 0);
            String durationPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Duration", "");
            String quantityPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Quantity", "");
            String summaryPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Summary", "");
            AdLogger.log("OxUserValueManager", "initPeriodsByFirebase Firebase Config [order : "
                    + value + ", function : " + function + ", factor : " + factor
                    + ", durationPeriods : " + durationPeriods
                    + ", quantityPeriods : " + quantityPeriods
                    + ", summaryPeriods : " + summaryPeriods + "]");
            UserValuePreferences.getInstance().setOrderAndVersion(value);
            UserValuePreferences.getInstance().setFunction(function);
            UserValuePreferences.getInstance().setFactor((float) factor);
            UserValuePreferences.getInstance().setDuration(durationPeriods);
            UserValuePreferences.getInstance().setQuantity(quantityPeriods);
            UserValuePreferences.getInstance().setSummary(summaryPeriods);
            // The refresh comes last, once the preferences hold the new values.
            refreshWaterfall();
        } catch (Exception exception) {
            AdLogger.log("OxUserValueManager", "initPeriodsByFirebase : " + exception.getMessage());
            AdEventUtil.logAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "UserValue Firebase Error : " + exception.getMessage());
        }
    }

    /**
     * Falls back to the default when no waterfall exists, when the waterfall returns 0, or when
     * the lookup throws. For example, a waterfall value of 0 with a manifest default of 3 gives 3.
     */
    public int getSegmentByAdUnitId(String adUnitID) {
        int defaultSegment = getDefaultSegment(adUnitID);
        try {
            Waterfall waterfall = WaterfallManager.getInstance().getWaterfall();
            if (waterfall == null) {
                return defaultSegment;
            }
            int segment = waterfall.getSegment(adUnitID);
            AdLogger.log("OxUserValueManager", "getSegmentByAdUnitID segment == " + segment);
            return segment == 0 ? defaultSegment : segment;
        } catch (Exception exception) {
            AdLogger.log("OxUserValueManager", "getSegmentByAdUnitID : " + exception.getMessage());
            AdEventUtil.logAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Get Waterfall By Ecpm Error : " + exception.getMessage());
        }
        return defaultSegment;
    }

    public final void loadDefaultSegments(Context context) {
        String jsonString = AppUtils.getStringMeta(context, "ox.sdk.user.value.default.segment");
        if (!TextUtils.isEmpty(jsonString)) {
            // Single quotes become double quotes, so the meta-data may be written as {'unit':'2'},
            // which parses to unit -> 2.
            jsonString = jsonString.replace('\'', '"');
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    AdLogger.log("OxUserValueManager", key + " -> " + value);
                    // Values must be integer strings. On a JSON error, entries already read stay
                    // in the map.
                    segmentsByAdUnit.put(key, Integer.parseInt(value));
                }
            } catch (JSONException exception) {
                AdLogger.log("OxUserValueManager", exception.getMessage());
                AdEventUtil.logAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Default Segment Error");
            }
        }
    }

    public final int getDefaultSegment(String adUnitID) {
        String useDefSegKey = Constants.SEGMENT_FLAG_PREFIX + adUnitID;
        // A true flag stored under the prefixed unit id suppresses the manifest default, and this
        // then returns 0.
        boolean useDefault = UserValuePreferences.getInstance().getBoolean(useDefSegKey, false);
        if (segmentsByAdUnit.containsKey(adUnitID) && !useDefault) {
            Integer value = segmentsByAdUnit.get(adUnitID);
            return value != null ? value : 0;
        } else {
            return 0;
        }
    }

    public final void refreshWaterfall() {
        Waterfall waterfall = WaterfallManager.getInstance().getWaterfall();
        if (waterfall != null) {
            // Does nothing while no waterfall exists.
            waterfall.refresh();
        }
    }

}
