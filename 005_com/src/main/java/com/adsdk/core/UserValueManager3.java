/*
 * Picks a mediation segment for each ad unit from the user's tracked eCPM. recordEcpm feeds each
 * eCPM into the EcpmTracker and flags the unit in preferences. getSegment scales the tracker's
 * quantity-based eCPM by the stored factor and maps it through a per-unit waterfall read from
 * remote config. When no eCPM, tracker or valid waterfall is available, it falls back to a default
 * segment from the ox.sdk.user.value.default.segment meta-data, which holds only until the unit's
 * first recorded eCPM. Settings live in UserValuePreferences, so initWithStoredContext or
 * initPeriodsFromRemoteConfig needs to run first to give it a context.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserValueManager3 {
    public static volatile UserValueManager3 instance;

    public boolean initialized = false;
    /**
     * Sorted waterfalls, stored under the last '/'-separated part of the ad unit id.
     */
    public final Map<String, List<WaterfallEntry>> waterfallsByAdUnit = new HashMap<>();
    /**
     * Default segment per ad unit id from the meta-data JSON, filled by loadDefaultSegments.
     */
    public final Map<String, Integer> defaultSegments = new HashMap<>();

    // thread-safe singleton
    public static UserValueManager3 getInstance() {
        if (instance == null) {
            synchronized (UserValueManager3.class) {
                if (instance == null) {
                    instance = new UserValueManager3();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the preferences and default segments from AdSdkConfig.context; with no stored
     * context it does nothing.
     */
    public void initWithStoredContext() {
        Context context = AdSdkConfig.context;
        if (context != null) {
            UserValuePreferences.getInstance().initialize(context);
            loadDefaultSegments(context);
        }
    }

    /**
     * Copies the user-value settings from remote config into UserValuePreferences, then resets the
     * eCPM tracker. Those setters keep any value already stored, so later remote changes to order,
     * function, duration, quantity and summary do not replace it; only a nonzero factor
     * overwrites. Exceptions are logged and reported through AdEventTracker, not thrown.
     */
    public void initPeriodsFromRemoteConfig(Context context) {
        try {
            Logger.log("OxUserValueManager", "initPeriodsByFirebase context : " + context);
            if (this.initialized) return;

            // With a null context the preferences are used as they are; if they were never
            // initialized, each setter returns early because prefs is null.
            if (context != null) {
                UserValuePreferences.getInstance().initialize(context);
            }

            String order = OxRemoteConfigHelper.getString("Ad_User_Value_Order", "");
            String function = OxRemoteConfigHelper.getString("Ad_User_Value_Function", "");
            double factor = OxRemoteConfigHelper.getDouble("Ad_User_Value_Factor", 0.0);
            String durationPeriods = OxRemoteConfigHelper.getString("Ad_User_Value_Duration", "");
            String quantityPeriods = OxRemoteConfigHelper.getString("Ad_User_Value_Quantity", "");
            String summaryPeriods = OxRemoteConfigHelper.getString("Ad_User_Value_Summary", "");

            Logger.log("OxUserValueManager", "initPeriodsByFirebase Firebase Config [order : " + order
                    + ", function : " + function
                    + ", factor : " + factor
                    + ", durationPeriods : " + durationPeriods
                    + ", quantityPeriods : " + quantityPeriods
                    + ", summaryPeriods : " + summaryPeriods
                    + "]");

            UserValuePreferences.getInstance().setOrder(order);
            UserValuePreferences.getInstance().setFunction(function);
            UserValuePreferences.getInstance().setFactor((float) factor);
            UserValuePreferences.getInstance().setDuration(durationPeriods);
            UserValuePreferences.getInstance().setQuantity(quantityPeriods);
            UserValuePreferences.getInstance().setSummary(summaryPeriods);
            this.resetEcpmTracker();
        } catch (Exception e) {
            Logger.log("OxUserValueManager", "initPeriodsByFirebase : " + e.getMessage());
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "UserValue Firebase Error : " + e.getMessage());
        }
    }

    /**
     * Maps the tracker's quantity eCPM times the factor through the waterfall; for example, eCPM
     * 2.0 with factor 1.5 looks up target 3.0. A zero eCPM or no tracker gives the default
     * segment, and any exception gives 0.
     */
    public int getSegment(String adUnitId) {
        try {
            String order = UserValuePreferences.getInstance().getOrder();
            Logger.log("OxUserValueManager", "getEcpm Order == " + order);

            EcpmTracker ecpmTracker = EcpmTrackerHolder.getInstance().getEcpmTracker();

            if (ecpmTracker != null) {
                float ecpm = ecpmTracker.getEcpmByQuantity(adUnitId);
                if (ecpm == 0.0F) return this.getDefaultSegment(adUnitId);

                Logger.log("OxUserValueManager", "getEcpm ecpm == " + ecpm);

                float factor = UserValuePreferences.getInstance().getFactor();
                // A zero or negative stored factor is treated as 1, so the target never collapses
                // to zero or flips sign.
                if (factor <= 0.0F) factor = 1.0F;

                Logger.log("OxUserValueManager", "getEcpm Factor == " + factor);
                int segment = this.getSegmentForTarget(adUnitId, ecpm * factor);
                Logger.log("OxUserValueManager", "getEcpm Factor == " + factor + ", segment == " + segment);
                return segment;
            }

            return this.getDefaultSegment(adUnitId);
        } catch (Exception e) {
            Logger.log("OxUserValueManager", "getWaterfallByEcpm : " + e.getMessage());
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Get Waterfall By Ecpm Error : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Feeds one eCPM into the tracker, then flags the unit in preferences. Once the flag is set,
     * getDefaultSegment returns 0 for that unit, so the meta-data default only covers units that
     * have not yet recorded an eCPM.
     */
    public void recordEcpm(double ecpm, String adUnitId) {
        try {
            Logger.log("OxUserValueManager", "handleEcpm adUnitId == " + adUnitId + ", ecpm == " + ecpm);
            String order = UserValuePreferences.getInstance().getOrder();
            Logger.log("OxUserValueManager", "handleEcpm Order == " + order);

            EcpmTracker ecpmTracker = EcpmTrackerHolder.getInstance().getEcpmTracker();
            if (ecpmTracker != null) {
                ecpmTracker.handleEcpmByQuantity((float) ecpm, adUnitId);
            }

            String key = UserValueKeys.DEFAULT_SEGMENT_PREFIX + adUnitId;
            UserValuePreferences.getInstance().putBoolean2(key, true);
        } catch (Exception e) {
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "handleEcpm Error : " + e.getMessage());
            Logger.log("OxUserValueManager", "handleEcpm Error == " + e.getMessage());
        }
    }

    public final void loadDefaultSegments(Context context) {
        String jsonStr = SdkUtils.getMetaString(context, "ox.sdk.user.value.default.segment");
        if (!TextUtils.isEmpty(jsonStr)) {
            // Single quotes become double quotes, so a value like {'unit':'3'} parses as JSON;
            // each value is parsed as an int.
            String normalized = jsonStr.replace('\'', '"');

            try {
                JSONObject jsonObj = new JSONObject(normalized);

                Iterator keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String adUnitId = (String) keys.next();
                    String value = jsonObj.getString(adUnitId);
                    Logger.log("OxUserValueManager", adUnitId + " -> " + value);
                    defaultSegments.put(adUnitId, Integer.parseInt(value));
                }
            } catch (JSONException e) {
                // For malformed JSON the error is logged, and any entries read before it stay in
                // defaultSegments.
                Logger.log("OxUserValueManager", e.getMessage());
            }
        }
    }

    /**
     * Returns the meta-data default only if one exists and the unit has not yet recorded an eCPM;
     * otherwise it returns 0.
     */
    public final int getDefaultSegment(String adUnitId) {
        String key = UserValueKeys.DEFAULT_SEGMENT_PREFIX + adUnitId;
        boolean isUseDefault = UserValuePreferences.getInstance().getBoolean(key, false);

        Integer defaultSegValue;
        if (this.defaultSegments.containsKey(adUnitId) && !isUseDefault && (defaultSegValue = (Integer) this.defaultSegments.get(adUnitId)) != null) {
            return defaultSegValue;
        } else {
            return 0;
        }
    }

    public final void resetEcpmTracker() {
        EcpmTracker ecpmTracker = EcpmTrackerHolder.getInstance().getEcpmTracker();
        if (ecpmTracker != null) {
            ecpmTracker.reset();
        }

    }

    /**
     * On a cache miss only the last '/' part of the id is used: "a/b/123" reads key
     * Ad_User_123_segm. The raw JSON is saved in preferences when it is non-empty, and the parsed
     * list is cached if it passes the check below.
     */
    public final int getSegmentForTarget(String adUnitId, float targetValue) {
        Logger.log("OxUserValueManager", "handleWaterfall adUnitId == " + adUnitId + ", targetValue == " + targetValue);
        String waterfall;

        List<WaterfallEntry> waterfallList;
        if (this.waterfallsByAdUnit.containsKey(adUnitId)) {
            waterfallList = (List) this.waterfallsByAdUnit.get(adUnitId);
        } else {
            String fullAdUnitId = adUnitId;
            String[] tokens = adUnitId.split("/");
            if (tokens.length > 0) {
                adUnitId = tokens[tokens.length - 1];
            }

            String key = String.format("Ad_User_%s_segm", adUnitId);
            waterfall = OxRemoteConfigHelper.getString(key, "");
            Logger.log("OxUserValueManager", "getEcpm key == " + key + ", waterfall == " + waterfall);
            if (!TextUtils.isEmpty(waterfall)) {
                UserValuePreferences.getInstance().putString2(key, waterfall);
            }

            waterfallList = this.parseWaterfall(waterfall);
            // An empty list or a zero lowest threshold counts as a bad waterfall. It is reported,
            // the default segment of the full id is returned, and nothing is cached, so the next
            // call reads remote config again.
            if (!waterfallList.isEmpty() && waterfallList.get(0).getWaterfallValue() != 0.0F) {
                this.waterfallsByAdUnit.put(adUnitId, waterfallList);
            } else {
                AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Waterfall Error : " + waterfall);
                return this.getDefaultSegment(fullAdUnitId);
            }
        }

        return waterfallList == null ? this.getDefaultSegment(adUnitId) : PeriodParser.findSegment(waterfallList, targetValue);
    }

    /**
     * Parses a JSON array of objects whose waterfall_value and segment_value are read as strings.
     * On a JSON error the entries read so far are kept, and an empty or non-array string yields an
     * empty list. A value that is not a number throws NumberFormatException to the caller.
     */
    public final List<WaterfallEntry> parseWaterfall(String json) {
        List<WaterfallEntry> result = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                String waterfallValue = object.getString("waterfall_value");
                String segmentValue = object.getString("segment_value");
                result.add(new WaterfallEntry(Float.parseFloat(waterfallValue), Integer.parseInt(segmentValue)));
            }
        } catch (JSONException e) {
            Logger.log("OxUserValueManager", "getWaterfallByEcpm : " + e.getMessage());
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Get Waterfall By Ecpm Error : " + e.getMessage());
        }

        // Ascending order puts the smallest threshold first, which is the entry
        // getSegmentForTarget checks.
        Collections.sort(result, (first, second) -> {
            return Float.compare(first.getWaterfallValue(), second.getWaterfallValue());
        });
        return result;
    }
}
