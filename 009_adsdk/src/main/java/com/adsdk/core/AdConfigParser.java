/*
 * Turns a remote ad-configuration JSON string into a ParsedConfig that holds one default AdConfig
 * and a list of segments guarded by rules, with every AdConfig built by the same nested parsers.
 * parseConfig is the entry point: it descends through parseAdConfig into adapter app ids, app
 * settings and six ad-unit maps, and from each unit into its list of ids. A missing optional
 * section is skipped. A section of the wrong type throws JSONException, which parseConfig catches
 * and turns into a null result. The isTestMode flag travels down to parseIds, where it decides how
 * strictly id entries are filtered, and segments are always parsed with it set. parseVersion reads
 * only the top-level version number.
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

public abstract class AdConfigParser {

    /**
     * Returns null for an empty string, unparsable JSON, any exception from a nested parser, or a
     * missing default section outside test mode. In test mode a config without a default section
     * is still returned with a null default config. The segments list stays null when the segments
     * key is absent.
     */
    public static ParsedConfig parseConfig(String jsonStr, boolean isTestMode) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            ParsedConfig config = new ParsedConfig();

            if (json.has("default")) {
                JSONObject defaultObj = json.getJSONObject("default");
                config.setDefaultConfig(parseAdConfig(defaultObj, isTestMode));
            } else if (!isTestMode) {
                AdLog.error("Config must have 'default' section");
                return null;
            }

            if (json.has("segments")) {
                JSONArray segmentsArray = json.getJSONArray("segments");
                config.setSegments(parseSegments(segmentsArray));
            }

            return config;
        } catch (Exception e) {
            AdLog.error("Parse JSON failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds one AdConfig from either the default section or a segment object. parseAdUnits never
     * returns null, so each of the six format maps is at least empty.
     */
    public static AdConfig parseAdConfig(JSONObject obj, boolean isTestMode) throws JSONException {
        AdConfig adConfig = new AdConfig();
        adConfig.setAdapter(parseAdapters(obj));
        adConfig.setApp(parseApp(obj));
        adConfig.setBanner(parseAdUnits(obj, "banner", isTestMode));
        adConfig.setNativeAd(parseAdUnits(obj, "native", isTestMode));
        adConfig.setMrec(parseAdUnits(obj, "mrec", isTestMode));
        adConfig.setInterstitial(parseAdUnits(obj, "interstitial", isTestMode));
        adConfig.setRewarded(parseAdUnits(obj, "rewarded", isTestMode));
        adConfig.setOpenAds(parseAdUnits(obj, "openAds", isTestMode));
        return adConfig;
    }

    /**
     * Each segment is parsed as an AdConfig in test mode, so its ids only need a non-empty id. A
     * segment without a rules array is still fully parsed, which can throw, and is then dropped. A
     * missing version becomes the empty string.
     */
    public static List<ConfigSegment> parseSegments(JSONArray array) throws JSONException {
        List<ConfigSegment> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            JSONArray rules = null;
            if (obj.has("rules")) {
                rules = obj.getJSONArray("rules");
            }
            String version = obj.optString("version", "");
            AdConfig adConfig = parseAdConfig(obj, true);
            if (rules != null) {
                list.add(new ConfigSegment(rules, adConfig, version));
            }
        }
        return list;
    }

    /**
     * Returns null when there is no adapter section. Inside it, admob and max are each optional
     * and stay unset when absent.
     */
    public static AdapterConfig parseAdapters(JSONObject obj) throws JSONException {
        if (!obj.has("adapter")) {
            return null;
        }

        JSONObject adapterObj = obj.getJSONObject("adapter");
        AdapterConfig config = new AdapterConfig();

        if (adapterObj.has("admob")) {
            config.setAdmobConfig(parseAppIds(adapterObj.getJSONObject("admob")));
        }
        if (adapterObj.has("max")) {
            config.setMaxConfig(parseAppIds(adapterObj.getJSONObject("max")));
        }
        return config;
    }

    /**
     * A missing appId or apsAppId becomes an empty string rather than null.
     */
    public static AdNetworkConfig parseAppIds(JSONObject obj) {
        AdNetworkConfig config = new AdNetworkConfig();
        config.setAppId(obj.optString("appId", ""));
        config.setApsAppId(obj.optString("apsAppId", ""));
        return config;
    }

    /**
     * Returns null without an app section. The defaults are mediation "max", depthUserLevel 400,
     * the other ints 0 and the strings empty. userValue is attached only when present, with
     * summary 0.0 and factor 1 by default.
     */
    public static AdapterConfig2 parseApp(JSONObject obj) throws JSONException {
        if (!obj.has("app")) {
            return null;
        }

        JSONObject appObj = obj.getJSONObject("app");
        AdapterConfig2 config = new AdapterConfig2();
        config.setPackageName(appObj.optString("packageName", ""));
        config.setVersion(appObj.optString("version", ""));
        config.setMediation(appObj.optString("mediation", "max"));
        config.setDaysOfNewUser(appObj.optInt("daysOfNewUser", 0));
        config.setEventLevel(appObj.optInt("eventLevel", 0));
        config.setDepthUserLevel(appObj.optInt("depthUserLevel", 400));
        config.setGeoConsent(appObj.optInt("geoConsent", 0));

        if (appObj.has("userValue")) {
            JSONObject userValueObj = appObj.getJSONObject("userValue");
            AppUserValueConfig userValue = new AppUserValueConfig();
            userValue.setOrder(userValueObj.optString("order", ""));
            userValue.setVersion(userValueObj.optString("version", ""));
            userValue.setFunction(userValueObj.optString("function", ""));
            userValue.setDuration(userValueObj.optString("duration", ""));
            userValue.setQuantity(userValueObj.optString("quantity", ""));
            userValue.setSummary(userValueObj.optDouble("summary", 0.0));
            userValue.setFactor(userValueObj.optInt("factor", 1));
            config.setUserValue(userValue);
        }
        return config;
    }

    /**
     * Maps each key under the unitType object to its parsed unit. For example,
     * {"banner":{"main":{...}}} with unitType banner gives one entry keyed main. Every value must
     * itself be an object, otherwise getJSONObject throws and the whole parse fails.
     */
    public static Map<String, AdUnitBaseConfig> parseAdUnits(JSONObject parentObj, String unitType, boolean isTestMode)
            throws JSONException {
        Map<String, AdUnitBaseConfig> units = new HashMap<>();
        if (!parentObj.has(unitType)) {
            return units;
        }

        JSONObject typeObj = parentObj.getJSONObject(unitType);

        for (Iterator<String> it = typeObj.keys(); it.hasNext();) {
            String tag = it.next();
            AdUnitBaseConfig unitConfig = parseAdUnit(typeObj.getJSONObject(tag), isTestMode);
            units.put(tag, unitConfig);
        }
        return units;
    }

    /**
     * When keys are absent, the unit defaults are: cacheModel "High", both reload flags true,
     * cacheSize 3, reloadSquare 2, timeout 60, memoryLimit -1 and parallelCount 0.
     */
    public static AdUnitBaseConfig parseAdUnit(JSONObject obj, boolean isTestMode) throws JSONException {
        AdUnitBaseConfig config = new AdUnitBaseConfig();
        // Each value is paired with a flag recording whether its key was present.
        config.setExtraParameters(obj.optString("extraParameters", ""));
        config.setReportEnabled(obj.has("extraParameters"));
        config.setParallelCount(obj.optInt("parallelCount", 0));
        config.setLowPriority(obj.has("parallelCount"));
        config.setAdId(obj.optString("cacheModel", "High"));
        config.setAutoLoad(obj.has("cacheModel"));
        config.setCloseReload(obj.optBoolean("isCloseReload", true));
        config.setFailReload(obj.optBoolean("isFailReload", true));
        config.setSilentLoad(obj.has("isFailReload"));
        config.setCacheOnly(obj.has("isCloseReload"));
        config.setCacheSize(obj.optInt("cacheSize", 3));
        config.setAutoShow(obj.has("cacheSize"));
        config.setReloadTime(obj.optInt("reloadSquare", 2));
        config.setTestMode(obj.has("reloadSquare"));
        config.setTimeout(obj.optInt("timeout", 60));
        config.setPaidEventEnabled(obj.has("timeout"));
        config.setMemoryLimit(obj.optInt("memoryLimit", -1));
        config.setDisabled(obj.has("memoryLimit"));

        // ids stays unset when the key is missing. When present, every entry goes through the
        // filtering in parseIds.
        if (obj.has("ids")) {
            JSONArray idsArray = obj.getJSONArray("ids");
            config.setIds(parseIds(idsArray, isTestMode));
        }
        return config;
    }

    /**
     * Builds one IdConfig per array entry with the same value-plus-presence pairing as
     * parseAdUnit, then decides whether to keep it.
     */
    public static List<IdConfig> parseIds(JSONArray array, boolean isTestMode) throws JSONException {
        List<IdConfig> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            IdConfig id = new IdConfig();
            id.setAdType(obj.optString("adType", ""));
            id.setEnabled(obj.has("adType"));
            id.setWeight(obj.optInt("weight", 1));
            id.setPreload(obj.has("weight"));
            id.setTimeout(obj.optInt("timeout", 0));
            id.setAutoLoad(obj.has("timeout"));
            id.setDisabledCache(obj.optBoolean("disabledMDCache", false));
            id.setFallback(obj.has("disabledMDCache"));
            id.setAutoRefresh(obj.optBoolean("enable", true));
            id.setRetry(obj.has("enable"));
            id.setCacheEnabled(obj.optBoolean("disabledMDRetry", false));
            id.setBidding(obj.has("disabledMDRetry"));
            id.setDynamic(obj.optDouble("dynamic", 0.0));
            id.setConsentRequired(obj.has("dynamic"));
            id.setMaxApsId(obj.optString("maxApsId", ""));
            id.setVerbose(obj.has("maxApsId"));
            id.setApsType(obj.optInt("apsType", 2));
            id.setLoaded(obj.has("apsType"));
            id.setId(obj.optString("id", ""));
            id.setShowOnStart(obj.has("id"));
            id.setMediation(obj.optString("mediation", ""));
            id.setSkipNetwork(obj.has("mediation"));
            id.setExtraParameters(obj.optString("extraParameters", ""));
            id.setAdaptive(obj.has("extraParameters"));

            // A userValue object marks the id with setSecure(true) and supplies its high and low
            // thresholds.
            if (obj.has("userValue")) {
                id.setSecure(true);
                id.setUserValue(parseThreshold(obj.getJSONObject("userValue")));
            }

            id.setTestMode(isTestMode);
            // Test mode keeps any entry with a non-empty id, while default mode also requires
            // adType and mediation through isValidId. For example, {adType: banner, id: x} with no
            // mediation is kept in a segment but dropped from the default section. Every rejected
            // entry is logged both locally and as a parse-config event.
            if (isTestMode) {
                if (TextUtils.isEmpty(id.getId())) {
                    AdLog.warn("Warning: Id is Null in segment config");
                    AdEventLogger.logParseConfigError("Warning: Id is Null in segment config");
                } else {
                    list.add(id);
                }
            } else if (isValidId(id)) {
                list.add(id);
            } else {
                AdLog.warn("Warning: Incomplete ID config in default (missing adType/id/mediation)");
                AdEventLogger.logParseConfigError("Warning: Incomplete ID config in default (missing adType/id/mediation)");
            }
        }
        return list;
    }

    public static boolean isValidId(IdConfig id) {
        return !TextUtils.isEmpty(id.getAdType())
                && !TextUtils.isEmpty(id.getId())
                && !TextUtils.isEmpty(id.getMediation());
    }

    /**
     * Each threshold is set only when its key is present, so an absent one keeps the
     * ThresholdConfig's initial value. The double is narrowed to float.
     */
    public static ThresholdConfig parseThreshold(JSONObject obj) {
        ThresholdConfig config = new ThresholdConfig();
        if (obj.has("highThreshold")) {
            config.setHighThreshold((float) obj.optDouble("highThreshold"));
        }
        if (obj.has("lowThreshold")) {
            config.setLowThreshold((float) obj.optDouble("lowThreshold"));
        }
        return config;
    }

    /**
     * Reads only the top-level version as an int, without building a config. Empty input, invalid
     * JSON and a missing or non-numeric version all give 0.
     */
    public static int parseVersion(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return 0;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            if (!json.has("version")) {
                return 0;
            }
            return json.optInt("version", 0);
        } catch (Exception e) {
            AdLog.error("Parse remote config version failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * defaultConfig is null only in test mode when the input had no default section. segments is
     * null when the input had no segments key.
     */
    public static class ParsedConfig {
        public AdConfig defaultConfig;
        public List<ConfigSegment> segments;

        public AdConfig getDefaultConfig() {
            return defaultConfig;
        }

        public void setDefaultConfig(AdConfig defaultConfig) {
            this.defaultConfig = defaultConfig;
        }

        public List<ConfigSegment> getSegments() {
            return segments;
        }

        public void setSegments(List<ConfigSegment> segments) {
            this.segments = segments;
        }
    }
}
