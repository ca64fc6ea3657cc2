/*
 * Answers ad configuration queries against the primary provider held by a ConfigRuntimeState,
 * reading its per-format unit maps (format key to AdUnitConfig, each holding a list of IdConfig).
 * Every query first checks that a primary provider exists and returns an empty list, an empty
 * string or null when it does not. Two caches sit on top: listCache keeps the AdUnit list built
 * for each format, and idCache keeps IdConfig lookups by ad id. Both fill lazily on query or
 * eagerly through preloadCaches on an executor, and stay until clearCaches or reset empties them.
 * Filtered queries build on getBaseConfig and getAdList, and queryAds picks among them by which
 * request fields are set.
 */
package com.adsdk.core;

import android.text.TextUtils;

import com.adsdk.android.ads.config.adconfig.ConfigRuntimeState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * @name AdConfigCache
 * @description Centralized cache for ad configuration lookups.
 *              Uses ConcurrentHashMap for thread-safe, lock-free cache access.
 *              All cache fields are final — thread-safety is the data structure's responsibility,
 *              not a locking discipline.
 */
public final class AdConfigCache {

    /**
     * Source of the primary provider, read again on each query; cached entries are not tied to it,
     * so they can outlive a provider change until clearCaches runs.
     */
    public final ConfigRuntimeState config;

    /**
     * Ad id to IdConfig, filled by getAd on a hit and by preloadCaches; misses are never stored,
     * and getActiveAdMap sees only what is already here.
     */
    public final ConcurrentHashMap<String, IdConfig> idCache;
    /**
     * Format key to a copy of that format's AdUnit list; only non-empty lists are stored, and
     * callers always receive a fresh copy, so edits to a returned list cannot reach the cache.
     */
    public final ConcurrentHashMap<String, List<AdUnit>> listCache;

    public AdConfigCache(ConfigRuntimeState config) {
        this.config = config;
        this.idCache = new ConcurrentHashMap<>();
        this.listCache = new ConcurrentHashMap<>();
    }

    // ================================================================
    // Query Methods
    // ================================================================

    public List<AdUnit> getAdUnits(String adFormat) {
        List<AdUnit> adUnits = new ArrayList<>();
        // Missing config returns the empty list at once, without touching either cache.
        if (!isConfigReady()) {
            return adUnits;
        }

        // A cache hit is copied on the way out; only the list is new, the AdUnit objects inside
        // are shared.
        List<AdUnit> cached = listCache.get(adFormat);
        if (cached != null) {
            return new ArrayList<>(cached);
        }

        // Unknown formats give a null map from getUnitMap and so an empty result; unit order
        // follows the map's own iteration order.
        Map<String, AdUnitConfig> unitMap = getUnitMap(adFormat);
        if (unitMap != null && !unitMap.isEmpty()) {
            for (Map.Entry<String, AdUnitConfig> entry : unitMap.entrySet()) {
                adUnits.add(new AdUnit(entry.getKey(), entry.getValue()));
            }
        }

        // Empty results are not cached, so a format with no units is rebuilt from the provider on
        // every call.
        if (!adUnits.isEmpty()) {
            listCache.put(adFormat, new ArrayList<>(adUnits));
        }
        return adUnits;
    }

    public AdUnitConfig getBaseConfig(String adFormat, String adUnitName) {
        // Null when config is missing, either key is empty, the format is unknown or the unit name
        // is absent; a found AdUnitConfig is the provider's own object, not a copy.
        if (!isConfigReady() || TextUtils.isEmpty(adUnitName) || TextUtils.isEmpty(adFormat)) {
            return null;
        }
        Map<String, AdUnitConfig> unitMap = getUnitMap(adFormat);
        return unitMap != null ? unitMap.get(adUnitName) : null;
    }

    public List<IdConfig> getAdList(String adFormat, String adUnitName) {
        AdUnitConfig baseConfig = getBaseConfig(adFormat, adUnitName);
        // Copies the id list so callers may sort or filter it without touching the config; order
        // is the config's order, not sorted by weight.
        if (baseConfig != null && baseConfig.getIdConfigs() != null) {
            return new ArrayList<>(baseConfig.getIdConfigs());
        }
        return new ArrayList<>();
    }

    /**
     * Returns the IDs of the given mediation network, highest weight first.
     */
    public List<IdConfig> getAdListByNetwork(String adFormat, String adUnitName, String mediation) {
        AdUnitConfig baseConfig = getBaseConfig(adFormat, adUnitName);
        // An empty mediation returns an empty list rather than all ids.
        if (baseConfig != null && !TextUtils.isEmpty(mediation)) {
            List<IdConfig> filtered = new ArrayList<>();
            List<IdConfig> ids = baseConfig.getIdConfigs();
            if (ids != null) {
                for (IdConfig config : ids) {
                    if (mediation.equals(config.getMediation())) {
                        filtered.add(config);
                    }
                }
            }
            // Descending by weight; the sort is stable, so ids of equal weight keep config order.
            // Example: weights 5, 20, 10 come out 20, 10, 5.
            Collections.sort(filtered, (a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
            return filtered;
        }
        return new ArrayList<>();
    }

    public List<IdConfig> queryAds(AdRequest2 request) {
        List<IdConfig> ads = new ArrayList<>();

        // A null request, or one missing its format or unit name, yields an empty list, never
        // null.
        if (request == null) return ads;

        String adFormat = request.getAdFormat();
        String adUnitName = request.getAdUnitName();
        String mediation = request.getMediation();
        String adType = request.getAdType();

        if (TextUtils.isEmpty(adFormat) || TextUtils.isEmpty(adUnitName)) {
            return ads;
        }

        // Route to the most specific method based on what's provided
        if (!TextUtils.isEmpty(mediation) && !TextUtils.isEmpty(adType)) {
            // Example: mediation "netA" with adType empty skips to getAdListByNetwork; both empty
            // falls through to the unsorted getAdList.
            return getAdsByTypeAndNetwork(adFormat, adUnitName, adType, mediation);
        } else if (!TextUtils.isEmpty(adType)) {
            return getAdsByType(adFormat, adUnitName, adType);
        } else if (!TextUtils.isEmpty(mediation)) {
            return getAdListByNetwork(adFormat, adUnitName, mediation);
        }
        return getAdList(adFormat, adUnitName);
    }

    /**
     * Find the first IdConfig that matches the given adType.
     *
     * @param items   list of IdConfigs (from getAdList or getAdsByType)
     * @param adType  the ad type to find
     * @return the first matching IdConfig, or null if not found
     */
    public IdConfig findAd(List<IdConfig> items, String adType) {
        // Returns the first match in list order, so on a weight-sorted list that is the
        // highest-weight id of the type; a null list or empty type gives null.
        if (items == null || TextUtils.isEmpty(adType)) {
            return null;
        }

        for (IdConfig idConfig : items) {
            if (adType.equals(idConfig.getAdType())) {
                return idConfig;
            }
        }
        return null;
    }

    public Map<String, AdPair> getActiveAdMap() {
        Map<String, AdPair> activeIds = new HashMap<>();
        // Builds a fresh map from idCache only, so ids never looked up or preloaded are absent; an
        // entry needs test mode on and a non-null user value.
        if (idCache.isEmpty()) return activeIds;

        for (Map.Entry<String, IdConfig> entry : idCache.entrySet()) {
            IdConfig id = entry.getValue();
            if (id != null && id.isTestMode() && id.getUserValue() != null) {
                activeIds.put(entry.getKey(), id.getUserValue());
            }
        }
        return activeIds;
    }

    public IdConfig getAd(String adId) {
        if (TextUtils.isEmpty(adId)) return null;

        IdConfig cached = idCache.get(adId);
        if (cached != null) return cached;

        // Linear scan over formats in getAdFormats order and their units; the first id with this
        // ad id wins, so a duplicate in a later format or unit is never returned. The scan also
        // fills listCache through getAdUnits.
        for (String adFormat : getAdFormats()) {   // Iterate over all supported formats
            for (AdUnit unit : getAdUnits(adFormat)) {
                AdUnitConfig baseConfig = unit.getConfig();
                if (baseConfig != null && baseConfig.getIdConfigs() != null) {
                    for (IdConfig id : baseConfig.getIdConfigs()) {
                        if (id != null && adId.equals(id.getAdId())) {
                            // Only hits are cached; an unknown id rescans every format on each
                            // call.
                            idCache.put(adId, id);
                            return id;
                        }
                    }
                }
            }
        }
        // All formats and units checked, still not found
        return null;
    }

    /**
     * True when weight equals the largest weight among the unit's ids. maxWeight starts at 0, so
     * if every weight is 0 or below only weight 0 gives true. Example: ids weighted 3, 8, 8 make
     * isFloorId(8, ...) true and isFloorId(3, ...) false.
     */
    public boolean isFloorId(int weight, String adFormat, String adUnitName) {
        AdUnitConfig baseConfig = getBaseConfig(adFormat, adUnitName);
        if (baseConfig == null) {
            Logger.info("isFloorID: baseConfig is null for adFormat=" + adFormat + ", adUnitName=" + adUnitName);
            return false;
        }

        List<IdConfig> ids = baseConfig.getIdConfigs();
        if (ids == null || ids.isEmpty()) {
            Logger.info("isFloorID: ids list is empty or null");
            return false;
        }

        int maxWeight = 0;
        for (IdConfig idConfig : ids) {
            if (idConfig == null) continue;
            int w = idConfig.getWeight();
            if (w > maxWeight) maxWeight = w;
        }

        return weight == maxWeight;
    }

    public List<String> getActiveIds(List<IdConfig> idConfigs) {
        // Returns null, not an empty list, for null or empty input and when no id qualifies;
        // callers must check for null.
        if (idConfigs == null || idConfigs.isEmpty()) return null;

        List<String> activeIds = new ArrayList<>();
        for (IdConfig idConfig : idConfigs) {
            // Dynamic must be strictly positive; 0 and negative values are skipped.
            if (idConfig.getDynamic() > 0) {
                activeIds.add(idConfig.getAdId());
            }
        }

        return activeIds.isEmpty() ? null : activeIds;
    }

    /**
     * Collect the ad IDs of all configs flagged as full screen or bidding,
     * across all formats and ad units.
     *
     * @return Comma-separated string of ad IDs, or empty string if none found
     */
    public String getEnabledIdsCsv() {
        // Empty string also when config is missing; an id that appears in several units is listed
        // once per appearance.
        if (!isConfigReady()) return "";

        List<String> adIds = new ArrayList<>();

        for (String adFormat : getAdFormats()) {
            for (AdUnit unit : getAdUnits(adFormat)) {
                AdUnitConfig baseConfig = unit.getConfig();
                if (baseConfig != null && baseConfig.getIdConfigs() != null) {
                    for (IdConfig id : baseConfig.getIdConfigs()) {
                        if (id == null) continue;
                        if (!id.isFullScreenOrBidding()) continue;
                        String adId = id.getAdId();
                        if (!TextUtils.isEmpty(adId)) {
                            adIds.add(adId);
                        }
                    }
                }
            }
        }

        // Example: ids a and b pass the flag check, giving "a,b"; no ids give "".
        return TextUtils.join(",", adIds);
    }

    public List<IdConfig> getAdsByType(String adFormat, String adUnitName, String adType) {
        if (TextUtils.isEmpty(adType)) {
            return new ArrayList<>();
        }

        List<IdConfig> baseList = getAdList(adFormat, adUnitName);
        List<IdConfig> filtered = new ArrayList<>();
        for (IdConfig item : baseList) {
            // Interstitial requests also accept native-typed ids; every other type needs an exact
            // match. Example: asking for interstitial over ids typed interstitial, native and
            // banner keeps the first two.
            if (AdTypeKeys.interstitial.equals(adType)) {
                if (!adType.equals(item.getAdType()) && !AdTypeKeys.nativeAd.equals(item.getAdType())) {
                    continue;
                }
            } else if (!adType.equals(item.getAdType())) {
                continue;
            }
            filtered.add(item);
        }
        // Sorted by descending weight after filtering, since getAdList keeps config order.
        Collections.sort(filtered, (a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        return filtered;
    }


    public List<IdConfig> getAdsByTypeAndNetwork(String adFormat, String adUnitName,
                                                 String adType, String mediation) {
        // Both type and mediation are required; either empty gives an empty list.
        if (TextUtils.isEmpty(adType) || TextUtils.isEmpty(mediation)) {
            return new ArrayList<>();
        }

        // Input is already weight-sorted by getAdListByNetwork and the filter keeps order, so no
        // second sort is done.
        List<IdConfig> baseList = getAdListByNetwork(adFormat, adUnitName, mediation);
        List<IdConfig> filtered = new ArrayList<>();
        for (IdConfig item : baseList) {
            if (AdTypeKeys.interstitial.equals(adType)) {
                if (!adType.equals(item.getAdType()) && !AdTypeKeys.nativeAd.equals(item.getAdType())) {
                    continue;
                }
            } else if (!adType.equals(item.getAdType())) {
                continue;
            }
            filtered.add(item);
        }
        return filtered;
    }

    /**
     * Collect all base configs that have a global show interval, across all ad units.
     *
     * @return list of enabled AdUnitConfig, never null
     */
    public List<AdUnitConfig> getEnabledBaseConfigs() {
        List<AdUnitConfig> result = new ArrayList<>();
        if (!isConfigReady()) return result;

        for (String adFormat : getAdFormats()) {
            for (AdUnit unit : getAdUnits(adFormat)) {
                AdUnitConfig baseConfig = unit.getConfig();
                // A config qualifies only with hasGlobalShowInterval true and a non-null interval
                // config.
                if (baseConfig != null && baseConfig.hasGlobalShowInterval() && baseConfig.getIntervalConfig() != null) {
                    if (TextUtils.isEmpty(baseConfig.getAdUnitName())) {
                        // Writes the unit's map key into the shared config object when its own
                        // name is empty, so the change persists in the provider's data for later
                        // callers.
                        baseConfig.setAdUnitName(unit.getName());
                    }
                    result.add(baseConfig);
                }
            }
        }
        return result;
    }

    /**
     * Get all ad formats that have configurations available.
     *
     * @return List of ad format keys
     */
    public List<String> getAdFormats() {
        // Fixed order banner, native, mrec, interstitial, open, rewarded; formats whose map is
        // null or empty are left out, so the full scans never visit them.
        List<String> formats = new ArrayList<>();
        AdConfig adConfig = config.getPrimaryProvider();
        if (adConfig == null) {
            return formats;
        }

        // Check each ad format to see if data exists
        if (adConfig.getBanner() != null && !adConfig.getBanner().isEmpty()) {
            formats.add(AdTypeKeys.banner);
        }
        if (adConfig.getNativeAd() != null && !adConfig.getNativeAd().isEmpty()) {
            formats.add(AdTypeKeys.nativeAd);
        }
        if (adConfig.getMrec() != null && !adConfig.getMrec().isEmpty()) {
            formats.add(AdTypeKeys.mrec);
        }
        if (adConfig.getInterstitial() != null && !adConfig.getInterstitial().isEmpty()) {
            formats.add(AdTypeKeys.interstitial);
        }
        if (adConfig.getOpenAds() != null && !adConfig.getOpenAds().isEmpty()) {
            formats.add(AdTypeKeys.openAds);
        }
        if (adConfig.getRewarded() != null && !adConfig.getRewarded().isEmpty()) {
            formats.add(AdTypeKeys.rewarded);
        }
        return formats;
    }

    // ================================================================
    // Cache Preload and Management
    // ================================================================

    public void preloadCaches(ExecutorService executor) {
        // Does nothing without config or executor; otherwise returns at once and fills caches on
        // the executor thread, so early queries may still miss idCache.
        if (!isConfigReady() || executor == null) return;

        executor.execute(() -> {
            try {
                // Walks every id like getAd, but here a later duplicate ad id overwrites an
                // earlier one, whereas getAd keeps the first found.
                for (String adFormat : getAdFormats()) {
                    for (AdUnit unit : getAdUnits(adFormat)) {
                        AdUnitConfig baseConfig = unit.getConfig();
                        if (baseConfig != null && baseConfig.getIdConfigs() != null) {
                            for (IdConfig id : baseConfig.getIdConfigs()) {
                                if (id != null && !TextUtils.isEmpty(id.getAdId())) {
                                    idCache.put(id.getAdId(), id);
                                }
                            }
                        }
                    }
                }
                Logger.info("Preloaded caches with " + idCache.size() + " ID configs");
            } catch (Exception e) {
                Logger.error("Preload caches failed: " + e.getMessage());
            }
        });
    }

    public void clearCaches() {
        // Empties both caches so later queries rebuild from the current provider.
        idCache.clear();
        listCache.clear();
        Logger.info("Query caches cleared");
    }

    public void reset() {
        // Same as clearCaches; the config reference itself is kept.
        clearCaches();
    }

    // ================================================================
    // Helpers
    // ================================================================

    public final boolean isConfigReady() {
        // Ready means only that a primary provider exists; its maps may still be null or empty.
        return config.getPrimaryProvider() != null;
    }

    /**
     * Maps a format key to the matching provider map; unknown keys and a missing provider both
     * give null, which callers treat as no units.
     */
    public final Map<String, AdUnitConfig> getUnitMap(String adFormat) {
        AdConfig primary = config.getPrimaryProvider();
        if (primary == null) return null;

        if (AdTypeKeys.banner.equals(adFormat)) return primary.getBanner();
        if (AdTypeKeys.nativeAd.equals(adFormat)) return primary.getNativeAd();
        if (AdTypeKeys.mrec.equals(adFormat)) return primary.getMrec();
        if (AdTypeKeys.interstitial.equals(adFormat)) return primary.getInterstitial();
        if (AdTypeKeys.openAds.equals(adFormat)) return primary.getOpenAds();
        if (AdTypeKeys.rewarded.equals(adFormat)) return primary.getRewarded();
        return null;
    }
}
