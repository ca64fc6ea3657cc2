/*
 * Builds the effective ad configuration by laying a matching segment's config over the default
 * one. resolve deep-copies the default, picks the first remote segment whose isMatched accepts the
 * app context (or else the first local one) and merges its metadata in. The merge goes down three
 * levels: mergeConfig handles each ad-type map, mergeMaps handles each ad unit by key, and
 * mergeItem with applyItemFields handles each unit's settings. mergeIdConfigs reconciles the
 * unit's ID list by ad ID. Every step writes only to new copies made through
 * AdConfigCopier.deepCopy.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * 分段配置解析器
 *
 */
public class SegmentConfigResolver {

    public final Context appContext;

    public SegmentConfigResolver(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 解析分段配置，返回合并后的配置
     *
     * @param defaultConfig      默认配置
     * @param localSegments      本地保存的分段
     * @param remoteSegments     远程返回的分段
     * @return 合并后的配置
     */
    public AdConfig resolve(AdConfig defaultConfig,
                            List localSegments,
                            List remoteSegments) {
        if (defaultConfig == null) {
            return null;
        }

        // 深拷贝默认配置作为结果
        AdConfig merged = AdConfigCopier.deepCopy(defaultConfig);

        // 优先级1：远程分段命中
        ConfigSegment remoteMatch = findMatchingSegment(remoteSegments);
        // A remote match ends the lookup even when its metadata is null; the local segments are
        // then not consulted and the default copy is returned unchanged.
        if (remoteMatch != null) {
            AdConfig remoteConfig = remoteMatch.getMetadata();
            if (remoteConfig != null) {
                merged = mergeConfig(merged, remoteConfig);
                logAppliedSegment(remoteMatch, "remote");
            }
            return merged;
        }

        // 优先级2：本地分段命中
        ConfigSegment localMatch = findMatchingSegment(localSegments);
        // Local segments are reached only when no remote segment matched, so at most one segment
        // is ever applied.
        if (localMatch != null) {
            AdConfig localConfig = localMatch.getMetadata();
            if (localConfig != null) {
                merged = mergeConfig(merged, localConfig);
                logAppliedSegment(localMatch, "local");
            }
            return merged;
        }

        // 优先级3：无分段匹配，使用默认配置
        Logger.info("No matching segment found, using default config only");
        return merged;
    }

    /**
     * 查找首个匹配的分段
     */
    public final ConfigSegment findMatchingSegment(List segments) {
        // Order matters: the first segment in list order whose isMatched returns true wins, and
        // later matches are ignored.
        if (segments == null || segments.isEmpty()) {
            return null;
        }

        for (ConfigSegment segment : (List<ConfigSegment>) segments) {
            if (segment.isMatched(appContext)) {
                return segment;
            }
        }
        return null;
    }

    public final void logAppliedSegment(ConfigSegment segment, String source) {
        // Logging errors are caught here so they cannot escape into resolve after the merge is
        // done.
        try {
            JSONArray ruleMetadata = segment.getRawRules();
            String version = segment.getSegmentId();

            if (ruleMetadata != null) {
                Logger.info(String.format("Applied %s segment: version=%s, rules=%s", source, version, ruleMetadata));
            } else {
                Logger.info(String.format("Applied %s segment: version=%s, rules=empty", source, version));
            }
        } catch (Exception e) {
            Logger.info("logAppliedSegment error: " + e.getMessage());
        }
    }

    /**
     * 合并两个 AdConfig（override 覆盖 base）
     */
    public final AdConfig mergeConfig(AdConfig base, AdConfig override) {
        // Only the six ad-type maps are replaced; every other field of result comes from the base
        // copy, so override values outside those maps are not applied.
        AdConfig result = AdConfigCopier.deepCopy(base);

        // 合并各广告类型
        result.setBanner(mergeMaps(base.getBanner(), override.getBanner()));
        result.setNativeAd(mergeMaps(base.getNativeAd(), override.getNativeAd()));
        result.setMrec(mergeMaps(base.getMrec(), override.getMrec()));
        result.setInterstitial(mergeMaps(base.getInterstitial(), override.getInterstitial()));
        result.setRewarded(mergeMaps(base.getRewarded(), override.getRewarded()));
        result.setOpenAds(mergeMaps(base.getOpenAds(), override.getOpenAds()));

        return result;
    }

    /**
     * 合并两个 Map<String, AdUnitConfig>
     */
    public final Map mergeMaps(Map baseMap, Map overrideMap) {
        // Returns null only when both sides are null; if only base is null, the result is built
        // entirely from copies of override's entries.
        if (baseMap == null && overrideMap == null) {
            return null;
        }

        Map merged = new HashMap<>();

        // 先放入 base
        if (baseMap != null) {
            for (Map.Entry entry : (Set<Map.Entry>) baseMap.entrySet()) {
                merged.put((String) entry.getKey(), AdConfigCopier.deepCopy((AdUnitConfig) entry.getValue()));
            }
        }

        // override 合并
        if (overrideMap != null) {
            for (Map.Entry entry : (Set<Map.Entry>) overrideMap.entrySet()) {
                String key = (String) entry.getKey();
                AdUnitConfig overrideItem = (AdUnitConfig) entry.getValue();

                // A key present in both maps is merged field by field, a key only in override is
                // added as a full copy, and keys only in base stay as copied. For example, base
                // {a, b} and override {b, c} give a copied, b merged and c copied.
                AdUnitConfig baseItem = (AdUnitConfig) merged.get(key);
                if (baseItem != null) {
                    merged.put(key, mergeItem(baseItem, overrideItem));
                } else {
                    merged.put(key, AdConfigCopier.deepCopy(overrideItem));
                }
            }
        }

        return merged;
    }

    /**
     * 合并两个 AdUnitConfig
     */
    public final AdUnitConfig mergeItem(AdUnitConfig base, AdUnitConfig override) {
        // Scalar settings are applied first, then the ID list is rebuilt from the original base
        // and override lists, not from result.
        AdUnitConfig result = AdConfigCopier.deepCopy(base);

        // 应用 override 中已设置的字段
        applyItemFields(result, override);

        // 合并 ID 配置列表
        result.setIdConfigs(mergeIdConfigs(base.getIdConfigs(), override.getIdConfigs()));

        return result;
    }

    /**
     * 应用 override 的字段到 target
     * 仅在 override 字段被设置时才覆盖 target
     */
    public final void applyItemFields(AdUnitConfig target, AdUnitConfig override) {
        // Each field is replaced only when override marks it as set. The extra parameters and the
        // cache model also need to be non-empty, so an override cannot blank them. Setting the
        // has-flags on target keeps the field recorded as set.
        if (!TextUtils.isEmpty(override.getExtraParameters())) target.setExtraParameters(override.getExtraParameters());
        // Parallel count, cache size, reload time, timeout and memory limit are set without
        // setting any has-flag on target, unlike most fields below.
        if (override.hasParallelCount()) target.setParallelCount(override.getConcurrency(0));
        if (!TextUtils.isEmpty(override.getCacheModel()) && override.hasCacheModel()) target.setCacheModel(override.getCacheModel());
        if (override.hasCloseReload()) { target.setCloseReload(override.isAutoReloadEnabled()); target.setHasCloseReload(true); }
        if (override.hasFixedReloadAfterFailed()) { target.setReloadAfterFailed(override.isRetryEnabled()); target.setHasFailReload(true); }
        if (override.hasCacheSize()) target.setCacheSize(override.getCacheSize());
        if (override.hasReloadSquare()) target.setReloadTime(override.getRetryDelayConfig());
        if (override.hasTimeout()) target.setTimeout(override.getLoadTimeoutSeconds());
        if (override.hasMemoryLimit()) target.setMemoryLimit(override.getMemoryLimit());
        if (override.hasShowCountHour()) { target.setShowCountHour(override.getHourlyShowLimit()); target.setHasShowCountHour(true); }
        if (override.hasShowCountDaily()) { target.setShowCountDaily(override.getDailyShowLimit()); target.setHasShowCountDaily(true); }
        if (override.hasShowStartLevelDaily()) { target.setShowStartLevelDaily(override.getDailyPassedLevelLimit()); target.setHasShowStartLevelDaily(true); }
        if (override.hasShowInterval()) { target.setShowInterval(override.getShowIntervalSeconds()); target.setHasShowInterval(true); }
        if (override.hasExpirationTimeSeconds()) { target.setExpirationTimeSeconds(override.getExpirySeconds()); target.setHasExpirationTimeSeconds(true); }
        if (override.hasGlobalShowInterval()) { target.setIntervalConfig(AdConfigCopier.deepCopy(override.getIntervalConfig())); target.setHasGlobalShowInterval(true); }
    }

    /**
     * 合并两个 list(并保留本地已有的id)
     */
    public final List mergeIdConfigs(List baseIds, List overrideIds) {
        // When there are no override IDs, nothing changes: the base list is returned as a copy,
        // including entries with empty IDs and without the full-screen filter used below.
        if (overrideIds == null || overrideIds.isEmpty()) {
            return AdConfigCopier.deepCopy(baseIds);
        }

        // The map is keyed by ad ID, so a repeated base ID keeps only its last entry, and base
        // entries with null or empty IDs are dropped from the result on this path.
        Map baseIdMap = new HashMap<>();
        if (baseIds != null) {
            for (Object idObj : baseIds) {
                IdConfig idConfig = (IdConfig) idObj;
                if (idConfig != null && !TextUtils.isEmpty(idConfig.getAdId())) {
                    baseIdMap.put(idConfig.getAdId(), idConfig);
                }
            }
        }

        List result = new ArrayList<>();
        int updateCount = 0;
        int addCount = 0;
        int skipCount = 0;

        // 遍历新 ID 配置
        for (int j = 0; j < overrideIds.size(); j++) {
            IdConfig overrideId = (IdConfig) overrideIds.get(j);
            if (overrideId == null || TextUtils.isEmpty(overrideId.getAdId())) {
                skipCount++;
                continue;
            }

            String adId = overrideId.getAdId();
            IdConfig existingId = (IdConfig) baseIdMap.get(adId);

            // Paused override entries go through applyIdFields, which copies only flagged values;
            // other entries go through applyNewIdFields, which copies values that differ from
            // their defaults.
            if (existingId != null) {
                IdConfig updatedId;
                // 合并更新, 更新已有id
                if (overrideId.isPaused()) {
                    updatedId = mergeUpdatedId(existingId, overrideId);
                } else {
                    // id已有, 按非默认值合并
                    updatedId = mergeIdItem(existingId, overrideId);
                }
                // An updated ID is kept only when isFullScreen is true. It is still removed from
                // baseIdMap and counted as updated, so the base entry does not return in the final
                // loop.
                if (updatedId.isFullScreen()) {
                    result.add(updatedId);
                }
                baseIdMap.remove(adId);
                updateCount++;
                Logger.info(String.format("Updated existing ID %s from segments", adId));
            } else {
                // 添加新 ID
                if (isCompleteId(overrideId)) {
                    // 完整新 ID, 添加
                    IdConfig copiedId = AdConfigCopier.deepCopy(overrideId);
                    // A new ID is added only when it is both complete and full-screen; a complete
                    // ID that fails isFullScreen is dropped without being counted as added or
                    // skipped.
                    if (copiedId.isFullScreen()) {
                        result.add(copiedId);
                        addCount++;
                    }
                    Logger.info(String.format("Added new complete ID %s from segments", adId));
                } else {
                    // 不完整的新 ID, 跳过
                    skipCount++;
                    Logger.warn(String.format("Skipped incomplete new ID %s from segments (missing required fields)", adId));
                    if (OxAdSdkManager.getInstance().isDebugEnabled()) {
                        Logger.error(String.format("Incomplete ID config missing: adType=%s, id=%s, mediation=%s", overrideId.getAdType(), overrideId.getAdId(), overrideId.getMediation()));
                    }
                }
            }
        }

        // 添加未被更新的原有 ID
        for (Map.Entry entry : (Set<Map.Entry>) baseIdMap.entrySet()) {
            // Base IDs that no override touched are appended after the override results, in
            // HashMap iteration order rather than their original list order. Example: base [A, B]
            // and override [A, C, D], where C is complete, D lacks mediation and all are
            // full-screen, yield A merged, C added, then B: added=1, updated=1, skipped=1,
            // total=3.
            IdConfig copiedId = AdConfigCopier.deepCopy((IdConfig) entry.getValue());
            if (copiedId.isFullScreen()) {
                result.add(copiedId);
            }
        }

        if (addCount > 0 || updateCount > 0 || skipCount > 0) {
            Logger.info(String.format(Locale.ENGLISH, "ID merge from segments: added=%d, updated=%d, skipped=%d, total=%d", addCount, updateCount, skipCount, result.size()));
        }

        return result;
    }

    /**
     * 已有id的合并更新
     */
    public final IdConfig mergeUpdatedId(IdConfig base, IdConfig override) {
        // This method and mergeIdItem both start from a copy of base, so existing values survive
        // wherever the override supplies nothing.
        IdConfig result = AdConfigCopier.deepCopy(base);
        applyIdFields(result, override);
        return result;
    }

    /**
     * 仅在 override 字段被标记设置时才覆盖参数(已有id的合并更新)
     */
    public final void applyIdFields(IdConfig target, IdConfig override) {
        // Each value is copied only when its paired boolean on override is true, and that boolean
        // is then set to true on target. String values must also be non-empty, and userValue is
        // copied whenever it is non-null. A false flag leaves target's value unchanged.
        if (!TextUtils.isEmpty(override.getAdType()) && override.isBidding()) {
            target.setAdType(override.getAdType()); target.setBiddingEnabled(true);
        }
        if (override.isAutoRefresh()) {
            target.setWeight(override.getWeight()); target.setAutoRefresh(true);
        }
        if (override.isPreloadEnabled()) {
            target.setTimeout(override.getTimeout()); target.setPreloadEnabled(true);
        }
        if (override.isSkipOnFail()) {
            target.setBidding(override.isFullScreenOrBidding()); target.setSkipOnFail(true);
        }
        if (override.isShowOnLaunch()) {
            target.setFullScreen(override.isFullScreen()); target.setShowOnLaunch(true);
        }
        if (override.isDebugMode()) {
            target.setFallbackEnabled(override.isFallbackEnabled()); target.setDebugMode(true);
        }
        if (override.isTrackImpressions()) {
            target.setDynamic(override.getDynamic()); target.setTrackImpressions(true);
        }
        if (!TextUtils.isEmpty(override.getMaxApsId()) && override.isClickable()) {
            target.setMaxApsId(override.getMaxApsId()); target.setClickable(true);
        }
        if (override.hasTimeoutEnabled()) {
            target.setApsType(override.getApsType()); target.setHasTimeout(true);
        }
        if (!TextUtils.isEmpty(override.getMediation()) && override.isCloseable()) {
            target.setMediation(override.getMediation()); target.setCloseable(true);
        }
        if (!TextUtils.isEmpty(override.getExtraParameters()) && override.isPersistent()) {
            target.setExtraParameters(override.getExtraParameters()); target.setPersistent(true);
        }
        if (override.getUserValue() != null) {
            target.setUserValue(AdConfigCopier.deepCopy(override.getUserValue())); target.setTestMode(true);
        }
    }

    /**
     * id合并
     */
    public final IdConfig mergeIdItem(IdConfig base, IdConfig override) {
        IdConfig result = AdConfigCopier.deepCopy(base);
        applyNewIdFields(result, override);
        return result;
    }

    /**
     * 应用 source 中的非默认值
     */
    public final void applyNewIdFields(IdConfig target, IdConfig source) {
        // Copies each value that differs from its default: non-empty strings, a weight other than
        // 1, a timeout or dynamic other than 0, an apsType other than 2, and true for the boolean
        // values except full-screen, which is copied when false. Each copy also sets its paired
        // flag on target. For example, a source weight of 1 leaves target's weight unchanged,
        // while 3 replaces it.
        if (!TextUtils.isEmpty(source.getAdType())) {
            target.setAdType(source.getAdType()); target.setBiddingEnabled(true);
        }
        if (source.getWeight() != 1) {
            target.setWeight(source.getWeight()); target.setAutoRefresh(true);
        }
        if (source.getTimeout() != 0) {
            target.setTimeout(source.getTimeout()); target.setPreloadEnabled(true);
        }
        if (source.isFullScreenOrBidding()) {
            target.setBidding(source.isFullScreenOrBidding()); target.setSkipOnFail(true);
        }
        if (!source.isFullScreen()) {
            target.setFullScreen(source.isFullScreen()); target.setShowOnLaunch(true);
        }
        if (source.isFallbackEnabled()) {
            target.setFallbackEnabled(source.isFallbackEnabled()); target.setDebugMode(true);
        }
        if (source.getDynamic() != 0) {
            target.setDynamic(source.getDynamic()); target.setTrackImpressions(true);
        }
        if (!TextUtils.isEmpty(source.getMaxApsId())) {
            target.setMaxApsId(source.getMaxApsId()); target.setClickable(true);
        }
        if (source.getApsType() != 2) {
            target.setApsType(source.getApsType()); target.setHasTimeout(true);
        }
        if (!TextUtils.isEmpty(source.getAdId())) {
            target.setAdId(source.getAdId()); target.setMuted(true);
        }
        if (!TextUtils.isEmpty(source.getMediation())) {
            target.setMediation(source.getMediation()); target.setCloseable(true);
        }
        if (!TextUtils.isEmpty(source.getExtraParameters())) {
            target.setExtraParameters(source.getExtraParameters()); target.setPersistent(true);
        }
        if (source.getUserValue() != null) {
            target.setUserValue(AdConfigCopier.deepCopy(source.getUserValue())); target.setTestMode(true);
        }
    }

    public final boolean isCompleteId(IdConfig idConfig) {
        // A new ID needs ad type, ad ID and mediation all non-empty; mergeIdConfigs skips anything
        // less.
        return !TextUtils.isEmpty(idConfig.getAdType())
                && !TextUtils.isEmpty(idConfig.getAdId())
                && !TextUtils.isEmpty(idConfig.getMediation());
    }
}
