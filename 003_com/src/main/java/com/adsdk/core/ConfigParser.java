/*
 * Turns a remote ad-configuration JSON string into an object tree. parseConfig builds a
 * RemoteConfig holding a default AdConfig and a list of rule segments; each AdConfig holds adapter
 * ids, app settings and one map per ad format from unit key to AdUnitConfig, and each unit carries
 * a list of IdConfig entries. The isSegment flag passes down from parseConfig and
 * parseRuleSegments to parseSegmentList, where it sets how strictly id entries are checked.
 * Optional keys are read with defaults, and for most of them the key's presence is stored
 * alongside. parseVersion separately reads only the top-level version number, and all methods are
 * static and keep no state.
 */
package com.adsdk.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigParser {
    /**
     * Returns null on empty input, on any parse exception, or when a non-segment config lacks
     * "default"; with isSegment true a missing default leaves defaultConfig null but still returns
     * a result, and an absent "segments" key leaves segments null.
     */
    public static RemoteConfig parseConfig(String json, boolean isSegment) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject root = new JSONObject(json);
            RemoteConfig result = new RemoteConfig();
            if (root.has("default")) {
                result.setDefaultConfig(parseAdConfig(root.getJSONObject("default"), isSegment));
            } else if (!isSegment) {
                Logger.error("Config must have 'default' section");
                return null;
            }
            if (root.has("segments")) {
                result.setSegments(parseRuleSegments(root.getJSONArray("segments")));
            }
            return result;
        } catch (Exception e) {
            Logger.error("Parse JSON failed: " + e.getMessage());
            return null;
        }
    }
    /**
     * The six format maps are never null (empty when their key is absent), while adapter and app
     * are null when their sections are missing.
     */
    public static AdConfig parseAdConfig(JSONObject obj, boolean isSegment) throws JSONException {
        AdConfig config = new AdConfig();
        config.setAdapter(parseAdapters(obj));
        config.setApp(parseAppConfig(obj));
        config.setBanner(parseUnitMap(obj, AdTypeKeys.banner, isSegment));
        config.setNativeAd(parseUnitMap(obj, AdTypeKeys.nativeAd, isSegment));
        config.setMrec(parseUnitMap(obj, AdTypeKeys.mrec, isSegment));
        config.setInterstitial(parseUnitMap(obj, AdTypeKeys.interstitial, isSegment));
        config.setRewarded(parseUnitMap(obj, AdTypeKeys.rewarded, isSegment));
        config.setOpenAds(parseUnitMap(obj, AdTypeKeys.openAds, isSegment));
        return config;
    }
    /**
     * Segments without "rules" are still fully parsed, so a malformed one throws, but are then
     * dropped; kept segments stay in array order and version defaults to an empty string.
     */
    public static List parseRuleSegments(JSONArray array) throws JSONException {
        List result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject segObj = array.getJSONObject(i);
            JSONArray rules = null;
            if (segObj.has("rules")) {
                rules = segObj.getJSONArray("rules");
            }
            String version = segObj.optString("version", "");
            AdConfig config = parseAdConfig(segObj, true);
            if (rules != null) {
                result.add(new ConfigSegment(rules, config, version));
            }
        }
        return result;
    }
    /**
     * Only the "admob" and "max" entries are read; other keys are ignored and a missing network
     * stays null.
     */
    public static AdAdapter parseAdapters(JSONObject obj) throws JSONException {
        if (!obj.has("adapter")) return null;
        JSONObject adapters = obj.getJSONObject("adapter");
        AdAdapter result = new AdAdapter();
        if (adapters.has("admob")) {
            result.setAdmob(parseAdapterIds(adapters.getJSONObject("admob")));
        }
        if (adapters.has("max")) {
            result.setMax(parseAdapterIds(adapters.getJSONObject("max")));
        }
        return result;
    }
    public static AdNetworkConfig parseAdapterIds(JSONObject obj) {
        AdNetworkConfig cfg = new AdNetworkConfig();
        cfg.setAppId(obj.optString("appId", ""));
        cfg.setApsAppId(obj.optString("apsAppId", ""));
        return cfg;
    }

    /**
     * Defaults apply per key: mediation "max", depthUserLevel 400, factor 1, others 0 or empty;
     * the user-value block is only built when "userValue" is present, and then it must be an
     * object.
     */
    public static AppConfig parseAppConfig(JSONObject obj) throws JSONException {
        if (!obj.has("app")) return null;
        JSONObject appObj = obj.getJSONObject("app");
        AppConfig config = new AppConfig();
        config.setPackageName(appObj.optString("packageName", ""));
        config.setVersion(appObj.optString("version", ""));
        config.setMediation(appObj.optString("mediation", "max"));
        config.setDaysOfNewUser(appObj.optInt("daysOfNewUser", 0));
        config.setEventLevel(appObj.optInt("eventLevel", 0));
        config.setDepthUserLevel(appObj.optInt("depthUserLevel", 400));
        config.setGeoConsent(appObj.optInt("geoConsent", 0));
        if (appObj.has("userValue")) {
            JSONObject uv = appObj.getJSONObject("userValue");
            AppUserValueConfig uvc = new AppUserValueConfig();
            uvc.setOrder(uv.optString("order", ""));
            uvc.setVersion(uv.optString("version", ""));
            uvc.setFunction(uv.optString("function", ""));
            uvc.setDuration(uv.optString("duration", ""));
            uvc.setQuantity(uv.optString("quantity", ""));
            uvc.setSummary(uv.optDouble("summary", 0.0));
            uvc.setFactor(uv.optInt("factor", 1));
            config.setUserValue(uvc);
        }
        return config;
    }
    /**
     * Each key of the format object becomes a map key; every value must itself be a JSON object or
     * getJSONObject throws and the whole parse fails.
     */
    public static Map parseUnitMap(JSONObject json, String key, boolean isSegment) throws JSONException {
        Map result = new HashMap<>();
        if (!json.has(key)) return result;
        JSONObject arr = json.getJSONObject(key);
        Iterator keys = arr.keys();
        while (keys.hasNext()) {
            String id = (String) keys.next();
            AdUnitConfig cfg = parseUnitConfig(arr.getJSONObject(id), isSegment);
            result.put(id, cfg);
        }
        return result;
    }

    /**
     * Each setting is read with a default plus a has-flag from the key's presence, so consumers
     * can tell an explicit value from a fallback: an absent cacheSize gives 3 with the flag false,
     * while "cacheSize":3 gives 3 with the flag true.
     */
    public static AdUnitConfig parseUnitConfig(JSONObject obj, boolean isSegment) throws JSONException {
        AdUnitConfig cfg = new AdUnitConfig();
        cfg.setExtraParameters(obj.optString("extraParameters", ""));
        cfg.setHasExtraParameters(obj.has("extraParameters"));
        cfg.setParallelCount(obj.optInt("parallelCount", 0));
        cfg.setHasParallelCount(obj.has("parallelCount"));
        cfg.setCacheModel(obj.optString("cacheModel", "High"));
        cfg.setHasCacheModel(obj.has("cacheModel"));
        cfg.setCloseReload(obj.optBoolean("isCloseReload", true));
        cfg.setReloadAfterFailed(obj.optBoolean("isFailReload", true));
        cfg.setHasFailReload(obj.has("isFailReload"));
        cfg.setHasCloseReload(obj.has("isCloseReload"));
        cfg.setCacheSize(obj.optInt("cacheSize", 3));
        cfg.setHasCacheSize(obj.has("cacheSize"));
        cfg.setReloadTime(obj.optInt("reloadSquare", 2));
        cfg.setHasReloadSquare(obj.has("reloadSquare"));
        cfg.setTimeout(obj.optInt("timeout", 60));
        cfg.setHasTimeout(obj.has("timeout"));
        cfg.setMemoryLimit(obj.optInt("memoryLimit", -1));
        cfg.setHasMemoryLimit(obj.has("memoryLimit"));
        cfg.setShowCountHour(obj.optInt("showCountHour", 0));
        cfg.setHasShowCountHour(obj.has("showCountHour"));
        cfg.setShowCountDaily(obj.optInt("showCountDaily", 0));
        cfg.setHasShowCountDaily(obj.has("showCountDaily"));
        cfg.setShowStartLevelDaily(obj.optInt("showStartLevelDaily", 0));
        cfg.setHasShowStartLevelDaily(obj.has("showStartLevelDaily"));
        cfg.setShowInterval(obj.optInt("showInterval", 0));
        cfg.setHasShowInterval(obj.has("showInterval"));
        cfg.setExpirationTimeSeconds(obj.optInt("expirationTimeSeconds", 0));
        cfg.setHasExpirationTimeSeconds(obj.has("expirationTimeSeconds"));
        // The has-flag is set whenever the key exists, but if its value is not an object
        // optJSONObject yields null and no IntervalConfig is attached.
        cfg.setHasGlobalShowInterval(obj.has("globalShowInterval"));
        if (obj.has("globalShowInterval")) {
            JSONObject gi = obj.optJSONObject("globalShowInterval");
            if (gi != null) {
                IntervalConfig ic = new IntervalConfig();
                ic.setIntervalTime(gi.optInt("intervalTime", 0));
                ic.setIntervalType(gi.optInt("intervalType", 0));
                ic.setGroup(gi.optInt("group", 0));
                cfg.setIntervalConfig(ic);
            }
        }
        // "ids" must be an array; any other type throws here.
        if (obj.has("ids")) {
            cfg.setIdConfigs(parseSegmentList(obj.getJSONArray("ids"), isSegment));
        }
        return cfg;
    }
    /**
     * Invalid entries are logged, reported through AdEvents and skipped instead of aborting. For
     * example, an entry with adType and id but no mediation is dropped from the default config,
     * yet kept in a segment, where only id is required.
     */
    public static List parseSegmentList(JSONArray json, boolean isSegment) throws JSONException {
        List result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject seg = json.getJSONObject(i);
            IdConfig idConfig = new IdConfig();
            idConfig.setAdType(seg.optString("adType", ""));
            idConfig.setBiddingEnabled(seg.has("adType"));
            idConfig.setWeight(seg.optInt("weight", 1));
            idConfig.setAutoRefresh(seg.has("weight"));
            idConfig.setTimeout(seg.optInt("timeout", 0));
            idConfig.setPreloadEnabled(seg.has("timeout"));
            idConfig.setBidding(seg.optBoolean("disabledMDCache", false));
            idConfig.setSkipOnFail(seg.has("disabledMDCache"));
            idConfig.setFullScreen(seg.optBoolean("enable", true));
            idConfig.setShowOnLaunch(seg.has("enable"));
            idConfig.setFallbackEnabled(seg.optBoolean("disabledMDRetry", false));
            idConfig.setDebugMode(seg.has("disabledMDRetry"));
            idConfig.setDynamic(seg.optDouble("dynamic", 0.0));
            idConfig.setTrackImpressions(seg.has("dynamic"));
            idConfig.setMaxApsId(seg.optString("maxApsId", ""));
            idConfig.setClickable(seg.has("maxApsId"));
            idConfig.setApsType(seg.optInt("apsType", 2));
            idConfig.setHasTimeout(seg.has("apsType"));
            idConfig.setAdId(seg.optString("id", ""));
            idConfig.setMuted(seg.has("id"));
            idConfig.setMediation(seg.optString("mediation", ""));
            idConfig.setCloseable(seg.has("mediation"));
            idConfig.setExtraParameters(seg.optString("extraParameters", ""));
            idConfig.setPersistent(seg.has("extraParameters"));
            // The flag is set only when userValue is present, and that value must be an object or
            // the call throws.
            if (seg.has("userValue")) {
                idConfig.setTestMode(true);
                idConfig.setUserValue(parseThresholds(seg.getJSONObject("userValue")));
            }
            // Records whether the entry was parsed as part of a segment.
            idConfig.setPaused(isSegment);
            // Segment entries only need an id; default entries need adType, id and mediation
            if (isSegment) {
                if (TextUtils.isEmpty(idConfig.getAdId())) {
                    Logger.warn("Warning: Id is Null in segment config");
                    AdEvents.logParseConfigError("Warning: Id is Null in segment config");
                    continue;
                }
            } else {
                if (!isSegmentValid(idConfig)) {
                    Logger.warn("Warning: Incomplete ID config in default (missing adType/id/mediation)");
                    AdEvents.logParseConfigError("Warning: Incomplete ID config in default (missing adType/id/mediation)");
                    continue;
                }
            }
            result.add(idConfig);
        }
        return result;
    }
    /**
     * TextUtils.isEmpty treats null and "" alike, and since optString falls back to "", an absent
     * key and an empty string are both rejected.
     */
    public static boolean isSegmentValid(IdConfig config) {
        return !TextUtils.isEmpty(config.getAdType()) &&
                !TextUtils.isEmpty(config.getAdId()) &&
                !TextUtils.isEmpty(config.getMediation());
    }
    /**
     * Each threshold is set only when its key exists; a non-numeric value gives NaN from
     * optDouble, which stays NaN after the float cast.
     */
    public static AdPair parseThresholds(JSONObject obj) {
        AdPair pair = new AdPair();
        if (obj.has("highThreshold")) {
            pair.setHighThreshold((float) obj.optDouble("highThreshold"));
        }
        if (obj.has("lowThreshold")) {
            pair.setLowThreshold((float) obj.optDouble("lowThreshold"));
        }
        return pair;
    }

    /**
     * Plain holder filled by parseConfig; segments holds ConfigSegment objects and may be null.
     */
    public static class RemoteConfig {
        public AdConfig defaultConfig;
        public List segments;

        public AdConfig getDefaultConfig() { return defaultConfig; }
        public void setDefaultConfig(AdConfig config) { this.defaultConfig = config; }
        public List getSegments() { return segments; }
        public void setSegments(List segments) { this.segments = segments; }
    }
    /**
     * Returns 0 for empty or malformed JSON, an absent key, or a value optInt cannot convert;
     * {"version":12} gives 12, and a parse error is logged before returning 0.
     */
    public static int parseVersion(String json) {
        if (TextUtils.isEmpty(json)) return 0;
        try {
            JSONObject obj = new JSONObject(json);
            return obj.has("version") ? obj.optInt("version", 0) : 0;
        } catch (Exception e) {
            Logger.error("Parse remote config version failed: " + e.getMessage());
            return 0;
        }
    }
}
