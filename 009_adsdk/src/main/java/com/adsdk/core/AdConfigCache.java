package com.adsdk.core;

import android.text.TextUtils;

import com.adsdk.android.ads.config.adconfig.SnapshotProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Query caches over the ad config supplied by a SnapshotProvider.
 */
public final class AdConfigCache {

    /**
     * Every query reads the current config from this provider, and a null config makes the cache
     * report no data. Built lists and unit lookups are kept until clearCaches, so a new config
     * from the provider is not seen by cached entries until then.
     */
    public final SnapshotProvider configProvider;

    // unit id --> id config
    public final ConcurrentHashMap<String, IdConfig> unitsById = new ConcurrentHashMap<>();
    // ad format --> config entries
    public final ConcurrentHashMap<String, List<ConfigEntry>> unitListCache = new ConcurrentHashMap<>();

    public AdConfigCache(SnapshotProvider configProvider) {
        this.configProvider = configProvider;
    }

    /**
     * Get unit group configurations for an adFormat.
     *
     * @param adFormat ad adFormat
     * @return list of ConfigEntry
     */
    public List<ConfigEntry> getEntries(String adFormat) {
        // Entries follow the iteration order of the format's map. The list returned is always one
        // the caller may change freely.
        List<ConfigEntry> entries = new ArrayList<>();
        if (!hasConfig()) {
            return entries;
        }
        List<ConfigEntry> listCache = unitListCache.get(adFormat);
        if (listCache != null) {
            // return copy to be safe
            return new ArrayList<>(listCache);
        }
        Map<String, AdUnitBaseConfig> groups = getFormatMap(adFormat);
        if (groups != null && !groups.isEmpty()) {
            for (Map.Entry<String, AdUnitBaseConfig> entry : groups.entrySet()) {
                ConfigEntry entity = new ConfigEntry(entry.getKey(), entry.getValue());
                entries.add(entity);
            }
        }
        // Empty results are not cached, so a format with no groups is read again from the provider
        // on every call.
        if (!entries.isEmpty()) {
            // The cache keeps its own list, separate from the one returned, so changes by the
            // caller never reach the cache.
            unitListCache.put(adFormat, new ArrayList<>(entries));
        }
        return entries;
    }

    /**
     * Get unit group configuration for a specific adFormat and unit group name.
     *
     * @param adFormat      ad adFormat
     * @param adUnitName ad unit name
     * @return AdUnitBaseConfig or null
     */
    public AdUnitBaseConfig getUnitGroup(String adFormat, String adUnitName) {
        if (!hasConfig() || TextUtils.isEmpty(adUnitName) || TextUtils.isEmpty(adFormat)) {
            return null;
        }
        Map<String, AdUnitBaseConfig> groups = getFormatMap(adFormat);
        return groups != null ? groups.get(adUnitName) : null;
    }

    /**
     * Get all units within a unit group.
     *
     * @param adFormat      ad adFormat
     * @param adUnitName ad unit name
     * @return list of IdConfig in the unit group
     */
    public List<IdConfig> getUnitsForAdUnit(String adFormat, String adUnitName) {
        AdUnitBaseConfig unitGroup = getUnitGroup(adFormat, adUnitName);
        // Returns a new list, so adding or removing items does not change the group's ids.
        if (unitGroup != null && unitGroup.getIds() != null) {
            return new ArrayList<>(unitGroup.getIds());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Get units filtered by mediation, sorted by weight in descending order.
     *
     * @param adFormat      ad adFormat
     * @param adUnitName ad unit name
     * @param adUnitType mediation name
     * @return filtered list of IdConfig
     */
    public List<IdConfig> getUnitsByType(String adFormat, String adUnitName, String adUnitType) {
        AdUnitBaseConfig unitGroup = getUnitGroup(adFormat, adUnitName);
        if (unitGroup == null || TextUtils.isEmpty(adUnitType)) {
            return new ArrayList<>();
        }
        List<IdConfig> result = new ArrayList<>();
        List<IdConfig> unitIds = unitGroup.getIds();
        if (unitIds != null) {
            for (IdConfig unit : unitIds) {
                if (adUnitType.equals(unit.getMediation())) {
                    result.add(unit);
                }
            }
        }
        // Descending weight, e.g. weights 1, 5, 3 become 5, 3, 1. Collections.sort is stable, so
        // units with equal weight keep their config order.
        Collections.sort(result, (a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        return result;
    }

    /**
     * Get units for query parameters.
     *
     * @param adInfo query parameter information
     * @return filtered list of IdConfig
     */
    public List<IdConfig> getUnitsForQuery(AdInfo adInfo) {
        if (adInfo == null) {
            return new ArrayList<>();
        }
        // The fields map as written: adapter name is the format key, ad unit id is the group name,
        // and mediation is the placement used as the mediation filter.
        String adFormat = adInfo.getAdapterName();
        String adUnitName = adInfo.getAdUnitId();
        String placement = adInfo.getMediation();
        String adUnitType = adInfo.getAdUnitType();
        if (TextUtils.isEmpty(adFormat) || TextUtils.isEmpty(adUnitName)) {
            return new ArrayList<>();
        }
        // Placement plus type filters by mediation, then by ad type. Placement alone filters only
        // by mediation. Without a placement the whole group is returned and adUnitType is ignored.
        if (!TextUtils.isEmpty(placement) && !TextUtils.isEmpty(adUnitType)) {
            return getUnitsByTypeAndFilter(adFormat, adUnitName, adUnitType, placement);
        } else if (!TextUtils.isEmpty(placement)) {
            return getUnitsByType(adFormat, adUnitName, placement);
        } else {
            return getUnitsForAdUnit(adFormat, adUnitName);
        }
    }

    /**
     * Compares unitId against each unit's getAdType(), not getId(). The first match wins, and null
     * means no match.
     */
    public IdConfig findUnitById(List<IdConfig> units, String unitId) {
        if (units == null || TextUtils.isEmpty(unitId)) {
            return null;
        }
        for (IdConfig unit : units) {
            if (unitId.equals(unit.getAdType())) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Reads only unitsById, so only units already looked up by findUnit or loaded by preloadCaches
     * can appear. Of those, only secure units with a user value are included.
     */
    public Map<String, JSONObject> getActiveUnitMap() {
        if (unitsById.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, JSONObject> safeMap = new HashMap<>();
        for (Map.Entry<String, IdConfig> entry : unitsById.entrySet()) {
            IdConfig value = entry.getValue();
            if (value != null && value.isSecure() && value.getUserValue() != null) {
                safeMap.put(entry.getKey(), value.getUserValue());
            }
        }
        return safeMap;
    }

    /**
     * Find unit config by unit ID, caching the result.
     *
     * @param unitId unit id
     * @return IdConfig or null
     */
    public IdConfig findUnit(String unitId) {
        // A hit in unitsById returns without touching the config. A miss walks the formats in
        // getAvailableAdTypes order, and the first unit with that id wins. Ids that are not found
        // are not cached, so each repeat lookup walks the config again.
        if (TextUtils.isEmpty(unitId)) {
            return null;
        }
        IdConfig cached = unitsById.get(unitId);
        if (cached != null) {
            return cached;
        }
        // traverse active config to find target unit
        for (String adFormat : getAvailableAdTypes()) {
            List<ConfigEntry> configEntries = getEntries(adFormat);
            for (ConfigEntry entry : configEntries) {
                AdUnitBaseConfig group = entry.getConfig();
                if (group != null && group.getIds() != null) {
                    for (IdConfig unit : group.getIds()) {
                        if (unit != null && unitId.equals(unit.getId())) {
                            unitsById.put(unitId, unit);
                            return unit;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if given ecpm corresponds to a floor id.
     *
     * @param ecpm       ecpm
     * @param adFormat      ad adFormat
     * @param adUnitName ad unit name
     * @return true if ecpm is floor id
     */
    public boolean isFloorId(int ecpm, String adFormat, String adUnitName) {
        // The floor is the highest weight in the group. For weights 2, 7, 4, only ecpm 7 returns
        // true. The maximum starts at 0, so if every weight is 0 or less, only ecpm 0 matches.
        AdUnitBaseConfig baseConfig = getUnitGroup(adFormat, adUnitName);
        if (baseConfig == null) {
            AdLog.debug("isFloorID: baseConfig is null for adFormat=" + adFormat + ", adUnitName=" + adUnitName);
            return false;
        }
        List<IdConfig> unitIds = baseConfig.getIds();
        if (unitIds == null || unitIds.isEmpty()) {
            AdLog.debug("isFloorID: ids list is empty or null");
            return false;
        }
        int weight = 0;
        for (IdConfig id : unitIds) {
            if (id == null) {
                continue;
            }
            if (id.getWeight() > weight) {
                weight = id.getWeight();
            }
        }
        return ecpm == weight;
    }

    /**
     * Returns null, never an empty list, for null or empty input and when no unit has a positive
     * dynamic value. Callers must check for null. A null element in ids throws.
     */
    public List<String> getPositiveIds(List<IdConfig> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        List<String> safeUnitIds = new ArrayList<>();
        for (IdConfig unit : ids) {
            if (unit.getDynamic() > 0.0) {
                safeUnitIds.add(unit.getId());
            }
        }
        return safeUnitIds.isEmpty() ? null : safeUnitIds;
    }

    /**
     * Collect the ids of all units flagged as disabled cache, comma separated
     */
    public String getEnabledIdsCsv() {
        if (!hasConfig()) {
            return "";
        }
        List<String> enabledIds = new ArrayList<>();
        for (String adFormat : getAvailableAdTypes()) {
            List<ConfigEntry> configEntries = getEntries(adFormat);
            for (ConfigEntry entry : configEntries) {
                AdUnitBaseConfig group = entry.getConfig();
                if (group != null && group.getIds() != null) {
                    for (IdConfig unit : group.getIds()) {
                        if (unit != null && unit.isDisabledCache() && !TextUtils.isEmpty(unit.getId())) {
                            enabledIds.add(unit.getId());
                        }
                    }
                }
            }
        }
        // Ids are joined with commas and no spaces, e.g. "a,b". The result is an empty string when
        // no unit qualifies. An id present in several groups appears once per group.
        return TextUtils.join(",", enabledIds);
    }

    /**
     * Get units by mediation, then filtered by ad type (interstitial also accepts native)
     *
     * @param adFormat      ad adFormat
     * @param adUnitName ad unit name
     * @param adUnitType ad unit type
     * @param placement  mediation name
     * @return filtered list of IdConfig
     */
    public List<IdConfig> getUnitsByTypeAndFilter(String adFormat, String adUnitName, String adUnitType, String placement) {
        if (TextUtils.isEmpty(adUnitType) || TextUtils.isEmpty(placement)) {
            return new ArrayList<>();
        }
        List<IdConfig> placements = getUnitsByType(adFormat, adUnitName, placement);
        List<IdConfig> filtered = new ArrayList<>();
        // Keeps the descending-weight order produced by getUnitsByType.
        for (IdConfig config : placements) {
            if ("interstitial".equals(adUnitType)) {
                if (adUnitType.equals(config.getAdType()) || "native".equals(config.getAdType())) {
                    filtered.add(config);
                }
            } else if (adUnitType.equals(config.getAdType())) {
                filtered.add(config);
            }
        }
        return filtered;
    }

    /**
     * Get all available adFormat
     *
     * @return list of available adFormat strings
     */
    public List<String> getAvailableAdTypes() {
        // This fixed order also sets the order findUnit searches in. Each name here must match a
        // key accepted by getFormatMap.
        List<String> adTypes = new ArrayList<>();
        AdConfig adConfig = configProvider.getAdConfig();
        if (adConfig == null) {
            return adTypes;
        }
        if (adConfig.getBanner() != null && !adConfig.getBanner().isEmpty()) {
            adTypes.add("banner");
        }
        if (adConfig.getNativeAd() != null && !adConfig.getNativeAd().isEmpty()) {
            adTypes.add("native");
        }
        if (adConfig.getMrec() != null && !adConfig.getMrec().isEmpty()) {
            adTypes.add("mrec");
        }
        if (adConfig.getInterstitial() != null && !adConfig.getInterstitial().isEmpty()) {
            adTypes.add("interstitial");
        }
        if (adConfig.getRewarded() != null && !adConfig.getRewarded().isEmpty()) {
            adTypes.add("rewarded");
        }
        if (adConfig.getOpenAds() != null && !adConfig.getOpenAds().isEmpty()) {
            adTypes.add("openAds");
        }
        return adTypes;
    }

    /**
     * Preload caches for better performance
     */
    public void preloadCaches(ExecutorService executor) {
        if (!hasConfig() || executor == null) {
            return;
        }
        // Runs on the executor, so callers may read while it writes. Both caches are
        // ConcurrentHashMaps for this reason. When an id appears twice, the last one loaded stays,
        // whereas findUnit keeps the first it finds. Failures are logged and swallowed.
        executor.execute(() -> {
            try {
                for (String adFormat : getAvailableAdTypes()) {
                    List<ConfigEntry> configEntries = getEntries(adFormat);
                    for (ConfigEntry entry : configEntries) {
                        AdUnitBaseConfig group = entry.getConfig();
                        if (group != null && group.getIds() != null) {
                            for (IdConfig unit : group.getIds()) {
                                if (unit != null && !TextUtils.isEmpty(unit.getId())) {
                                    unitsById.put(unit.getId(), unit);
                                }
                            }
                        }
                    }
                }
                AdLog.debug("Preloaded caches with " + unitsById.size() + " ID configs");
            } catch (Exception e) {
                AdLog.error("Preload caches failed: " + e.getMessage());
            }
        });
    }

    /**
     * Call this after the provider's config changes. Otherwise getEntries and findUnit keep
     * returning data from the old config.
     */
    public void clearCaches() {
        unitsById.clear();
        unitListCache.clear();
        AdLog.debug("Query caches cleared");
    }

    /**
     * Clear all query caches.
     */
    public void reset() {
        clearCaches();
    }

    public final boolean hasConfig() {
        return configProvider.getAdConfig() != null;
    }

    // Retrieves the map for a specific adFormat from the AdConfig.
    public final Map<String, AdUnitBaseConfig> getFormatMap(String adFormat) {
        // Format keys are case-sensitive. An unknown or null format returns null, as does a
        // missing config.
        AdConfig cache = configProvider.getAdConfig();
        if (cache == null) {
            return null;
        }
        if ("banner".equals(adFormat)) {
            return cache.getBanner();
        }
        if ("native".equals(adFormat)) {
            return cache.getNativeAd();
        }
        if ("mrec".equals(adFormat)) {
            return cache.getMrec();
        }
        if ("interstitial".equals(adFormat)) {
            return cache.getInterstitial();
        }
        if ("rewarded".equals(adFormat)) {
            return cache.getRewarded();
        }
        if ("openAds".equals(adFormat)) {
            return cache.getOpenAds();
        }
        return null;
    }
}
