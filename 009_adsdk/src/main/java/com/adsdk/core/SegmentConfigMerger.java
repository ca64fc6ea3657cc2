/*
 * Builds a segment-adjusted copy of an AdConfig. The first remote segment whose
 * matches(appContext) is true is chosen; only if none matches is the first matching local segment
 * chosen. The chosen segment's owner AdConfig is then merged into a copy of the base in three
 * levels: per ad format map, per named unit group (applyGroupOverrides), and per unit id
 * (mergeUnits). Group fields and remote-style unit fields are taken from the segment only when a
 * companion flag on the source is set. Local-style unit fields are taken when they differ from a
 * default value.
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

import org.json.JSONArray;

/**
 * Merges local and remote segment configurations
 */
public class SegmentConfigMerger {

    /**
     * Application context passed to ConfigSegment.matches for every segment checked in
     * findMatchingSegment.
     */
    public final Context appContext;

    public SegmentConfigMerger(Context context) {
        // Stores the application context instead of the given one; a null context throws here.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Apply segments to base configuration
     * @param baseConfig The original base configuration
     * @param localSegments Local segment configurations
     * @param remoteSegments Remote segment configurations (highest priority)
     * @return New AdConfig with segments applied
     */
    public AdConfig applySegments(AdConfig baseConfig, List<ConfigSegment> localSegments, List<ConfigSegment> remoteSegments) {
        if (baseConfig == null) {
            return null;
        }
        // All merging works on the copy from ConfigCopier.copyAdConfig, not on the baseConfig
        // reference itself.
        AdConfig adConfig = ConfigCopier.copyAdConfig(baseConfig);
        // Remote segments take priority. Once one matches, the method returns at the next return
        // even if its owner config is null, so local segments are never consulted in that case.
        ConfigSegment matchedRemoteSegment = findMatchingSegment(remoteSegments);
        if (matchedRemoteSegment != null) {
            AdConfig remoteConfig = matchedRemoteSegment.getOwner();
            if (remoteConfig != null) {
                adConfig = mergeFormatConfig(adConfig, remoteConfig);
                logAppliedSegment(matchedRemoteSegment, "remote");
            }
            return adConfig;
        }
        // Reached only when the remote list is null, empty or has no match.
        ConfigSegment matchedLocalSegment = findMatchingSegment(localSegments);
        if (matchedLocalSegment != null) {
            AdConfig localConfig = matchedLocalSegment.getOwner();
            if (localConfig != null) {
                adConfig = mergeFormatConfig(adConfig, localConfig);
                logAppliedSegment(matchedLocalSegment, "local");
            }
            return adConfig;
        }

        // Neither list matched, so the result is the unmodified copy of the base.
        AdLog.debug("No matching segment found, using default config only");
        return adConfig;
    }

    /**
     * Returns the first segment in list order whose matches(appContext) is true; any later
     * matching segments are ignored. A null or empty list gives null, and a null element would
     * throw.
     */
    public final ConfigSegment findMatchingSegment(List<ConfigSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        for (ConfigSegment segment : segments) {
            if (segment.matches(appContext)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Logging only; the try/catch keeps a failure while formatting rules from reaching
     * applySegments.
     */
    public final void logAppliedSegment(ConfigSegment segment, String source) {
        try {
            JSONArray rules = segment.getRules();
            // The segment id is what the log line labels as the version.
            String version = segment.getId();
            if (rules != null) {
                String rulesString = rules.toString();
                AdLog.debug(String.format("Applied %s segment: version=%s, rules=%s",
                        source, version, rulesString));
            } else {
                AdLog.debug(String.format("Applied %s segment: version=%s, rules=empty", source, version));
            }
        } catch (Exception e) {
            AdLog.debug("logAppliedSegment error: " + e.getMessage());
        }
    }

    /**
     * Copies the base, then replaces all six format maps with merged ones; any other AdConfig
     * fields come from the copy of baseConfig unchanged.
     */
    public final AdConfig mergeFormatConfig(AdConfig baseConfig, AdConfig targetConfig) {
        AdConfig adConfig = ConfigCopier.copyAdConfig(baseConfig);
        adConfig.setBanner(mergeUnitMaps(baseConfig.getBanner(), targetConfig.getBanner()));
        adConfig.setNativeAd(mergeUnitMaps(baseConfig.getNativeAd(), targetConfig.getNativeAd()));
        adConfig.setMrec(mergeUnitMaps(baseConfig.getMrec(), targetConfig.getMrec()));
        adConfig.setInterstitial(mergeUnitMaps(baseConfig.getInterstitial(), targetConfig.getInterstitial()));
        adConfig.setRewarded(mergeUnitMaps(baseConfig.getRewarded(), targetConfig.getRewarded()));
        adConfig.setOpenAds(mergeUnitMaps(baseConfig.getOpenAds(), targetConfig.getOpenAds()));
        return adConfig;
    }

    /**
     * Returns null only when both maps are null. If just one is null, a new HashMap built from the
     * other is returned.
     */
    public final Map<String, AdUnitBaseConfig> mergeUnitMaps(Map<String, AdUnitBaseConfig> originalConfigMap, Map<String, AdUnitBaseConfig> targetConfigMap) {
        if (originalConfigMap == null && targetConfigMap == null) {
            return null;
        }

        Map<String, AdUnitBaseConfig> resultMap = new HashMap<>();
        if (originalConfigMap != null) {
            for (Map.Entry<String, AdUnitBaseConfig> entry : originalConfigMap.entrySet()) {
                // Every original group is copied first, so the merges below modify copies rather
                // than the groups in the base map.
                resultMap.put(entry.getKey(), ConfigCopier.copyThirdParty(entry.getValue()));
            }
        }
        if (targetConfigMap != null) {
            for (Map.Entry<String, AdUnitBaseConfig> entry : targetConfigMap.entrySet()) {
                String adUnitName = entry.getKey();
                AdUnitBaseConfig targetGroup = entry.getValue();
                // The lookup is against resultMap, so an existing group is merged from its copy.
                // Example: original {a, b}, target {b, c} gives a copied, b merged, c copied from
                // the target.
                AdUnitBaseConfig originalGroup = resultMap.get(adUnitName);
                if (originalGroup != null) {
                    resultMap.put(adUnitName, mergeUnitGroup(originalGroup, targetGroup));
                } else {
                    resultMap.put(adUnitName, ConfigCopier.copyThirdParty(targetGroup));
                }
            }
        }
        return resultMap;
    }

    public final AdUnitBaseConfig mergeUnitGroup(AdUnitBaseConfig originalGroup, AdUnitBaseConfig targetGroup) {
        // The group starts as a copy of the original; group-level overrides come next, then its id
        // list is replaced by the unit-level merge.
        AdUnitBaseConfig result = ConfigCopier.copyThirdParty(originalGroup);
        applyGroupOverrides(result, targetGroup);
        result.setIds(mergeUnits(originalGroup.getIds(), targetGroup.getIds()));
        return result;
    }

    /**
     * Each source field is copied onto targetGroup only when the flag checked alongside it is set
     * on the source; otherwise the existing value stays. For example, a source with isAutoShow
     * true and cacheSize 3 sets cacheSize 3, while isAutoShow false leaves cacheSize unchanged.
     */
    public final void applyGroupOverrides(AdUnitBaseConfig targetGroup, AdUnitBaseConfig sourceGroup) {
        if (!TextUtils.isEmpty(sourceGroup.getExtraParameters())) {
            targetGroup.setExtraParameters(sourceGroup.getExtraParameters());
        }
        if (sourceGroup.isLowPriority()) {
            targetGroup.setParallelCount(sourceGroup.getParallelCount(0));
        }
        if (!TextUtils.isEmpty(sourceGroup.getAdId()) && sourceGroup.isAutoLoad()) {
            targetGroup.setAdId(sourceGroup.getAdId());
        }
        // Besides copying closeReload, this marks the result cacheOnly; the silentLoad branch
        // below does the same for failReload.
        if (sourceGroup.isCacheOnly()) {
            targetGroup.setCloseReload(sourceGroup.isCloseReload());
            targetGroup.setCacheOnly(true);
        }
        if (sourceGroup.isSilentLoad()) {
            targetGroup.setFailReload(sourceGroup.isFailReload());
            targetGroup.setSilentLoad(true);
        }
        if (sourceGroup.isAutoShow()) {
            targetGroup.setCacheSize(sourceGroup.getCacheSize());
        }
        if (sourceGroup.isTestMode()) {
            targetGroup.setReloadTime(sourceGroup.getReloadTime());
        }
        if (sourceGroup.isPaidEventEnabled()) {
            targetGroup.setTimeout(sourceGroup.getTimeout());
        }
        if (sourceGroup.isDisabled()) {
            targetGroup.setMemoryLimit(sourceGroup.getMemoryLimit());
        }
    }

    /**
     * A null or empty target list keeps the original units as a copied list.
     */
    public final List<IdConfig> mergeUnits(List<IdConfig> originalList, List<IdConfig> targetList) {
        if (targetList == null || targetList.isEmpty()) {
            return ConfigCopier.copyList(originalList);
        }
        // Originals are indexed by id. Units with a null or empty id are left out of the index and
        // so are absent from the result whenever the target list is non-empty; with duplicate ids
        // only the last one is kept.
        Map<String, IdConfig> originalMap = new HashMap<>();
        if (originalList != null) {
            for (IdConfig unit : originalList) {
                if (unit != null && !TextUtils.isEmpty(unit.getId())) {
                    originalMap.put(unit.getId(), unit);
                }
            }
        }
        List<IdConfig> resultList = new ArrayList<>();
        int addedCount = 0;
        int updatedCount = 0;
        int skippedCount = 0;
        // Target order sets the order of the result; originals not named by the target are
        // appended after the loop.
        for (int i = 0; i < targetList.size(); i++) {
            IdConfig sourceUnit = targetList.get(i);
            if (sourceUnit == null || TextUtils.isEmpty(sourceUnit.getId())) {
                skippedCount++;
                continue;
            }
            String unitId = sourceUnit.getId();
            IdConfig originalUnit = originalMap.get(unitId);
            if (originalUnit != null) {
                IdConfig mergedUnit;
                // The source unit's isTestMode picks the merge style: flag-gated overrides via
                // mergeUnitOverride, or default-comparison overrides via applyLocalOverrides.
                if (sourceUnit.isTestMode()) {
                    mergedUnit = mergeUnitOverride(originalUnit, sourceUnit);
                } else {
                    mergedUnit = applyLocalOverrides(originalUnit, sourceUnit);
                }
                // A merged unit whose isAutoRefresh is false is left out of the result but still
                // counted as updated.
                if (mergedUnit.isAutoRefresh()) {
                    resultList.add(mergedUnit);
                }
                // Removing the id keeps the leftover loop from re-adding the original, which is
                // why a merged unit with autoRefresh false drops out entirely.
                originalMap.remove(unitId);
                updatedCount++;
                AdLog.debug(String.format("Updated existing ID %s from segments", unitId));
            } else {
                // A unit new to the group is accepted only with adType, id and mediation all
                // non-empty.
                if (isCompleteUnit(sourceUnit)) {
                    IdConfig newUnit = ConfigCopier.copyIdConfig(sourceUnit);
                    // A complete new unit with autoRefresh false is not added and counts as
                    // neither added nor skipped, although the "Added" line is still logged.
                    if (newUnit.isAutoRefresh()) {
                        resultList.add(newUnit);
                        addedCount++;
                    }
                    AdLog.debug(String.format("Added new complete ID %s from segments", unitId));
                } else {
                    skippedCount++;
                    AdLog.warn(String.format("Skipped incomplete new ID %s from segments (missing required fields)", unitId));
                    if (OxAdSdkManager.getInstance().isDebugEnabled()) {
                        AdLog.error(String.format("Incomplete ID config missing: adType=%s, id=%s, mediation=%s",
                                sourceUnit.getAdType(), sourceUnit.getId(), sourceUnit.getMediation()));
                    }
                }
            }
        }
        // Originals that no target unit named are appended as copies; their order follows HashMap
        // iteration and is not fixed.
        for (Map.Entry<String, IdConfig> entry : originalMap.entrySet()) {
            resultList.add(ConfigCopier.copyIdConfig(entry.getValue()));
        }
        // The summary is logged only if at least one target unit was added, updated or skipped.
        if (addedCount > 0 || updatedCount > 0 || skippedCount > 0) {
            AdLog.debug(String.format(Locale.ENGLISH,
                    "ID merge from segments: added=%d, updated=%d, skipped=%d, total=%d",
                    addedCount, updatedCount, skippedCount, resultList.size()));
        }
        return resultList;
    }

    public final IdConfig mergeUnitOverride(IdConfig originalUnit, IdConfig targetUnit) {
        IdConfig result = ConfigCopier.copyIdConfig(originalUnit);
        applyRemoteOverrides(result, targetUnit);
        return result;
    }

    /**
     * Each target field is copied only when its paired flag on the target is true, and the paired
     * flag on the result is then set to true. Example: target isPreload true with weight 5 gives
     * result weight 5 and preload true; with isPreload false the original weight stays.
     */
    public final void applyRemoteOverrides(IdConfig originalUnit, IdConfig targetUnit) {
        if (!TextUtils.isEmpty(targetUnit.getAdType()) && targetUnit.isEnabled()) {
            originalUnit.setAdType(targetUnit.getAdType());
            originalUnit.setEnabled(true);
        }
        if (targetUnit.isPreload()) {
            originalUnit.setWeight(targetUnit.getWeight());
            originalUnit.setPreload(true);
        }
        if (targetUnit.isAutoLoad()) {
            originalUnit.setTimeout(targetUnit.getTimeout());
            originalUnit.setAutoLoad(true);
        }
        if (targetUnit.isFallback()) {
            originalUnit.setDisabledCache(targetUnit.isDisabledCache());
            originalUnit.setFallback(true);
        }
        if (targetUnit.isRetry()) {
            originalUnit.setAutoRefresh(targetUnit.isAutoRefresh());
            originalUnit.setRetry(true);
        }
        if (targetUnit.isBidding()) {
            originalUnit.setCacheEnabled(targetUnit.isCacheEnabled());
            originalUnit.setBidding(true);
        }
        if (targetUnit.isConsentRequired()) {
            originalUnit.setDynamic(targetUnit.getDynamic());
            originalUnit.setConsentRequired(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getMaxApsId()) && targetUnit.isVerbose()) {
            originalUnit.setMaxApsId(targetUnit.getMaxApsId());
            originalUnit.setVerbose(true);
        }
        if (targetUnit.isLoaded()) {
            originalUnit.setApsType(targetUnit.getApsType());
            originalUnit.setLoaded(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getMediation()) && targetUnit.isSkipNetwork()) {
            originalUnit.setMediation(targetUnit.getMediation());
            originalUnit.setSkipNetwork(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getExtraParameters()) && targetUnit.isAdaptive()) {
            originalUnit.setExtraParameters(targetUnit.getExtraParameters());
            originalUnit.setAdaptive(true);
        }
        // A non-null user value is always copied and marks the unit secure;
        // AdConfigCache.getActiveUnitMap returns user values only for secure units.
        if (targetUnit.getUserValue() != null) {
            originalUnit.setUserValue(ConfigCopier.copyUserValue(targetUnit.getUserValue()));
            originalUnit.setSecure(true);
        }
    }

    public final IdConfig applyLocalOverrides(IdConfig originalUnit, IdConfig targetUnit) {
        IdConfig result = ConfigCopier.copyIdConfig(originalUnit);
        applyDefaultOverrides(result, targetUnit);
        return result;
    }

    /**
     * Each field is copied when it is non-empty or differs from a fixed value (weight 1, timeout
     * 0, dynamic 0.0, apsType 2), and its paired flag is then set. So a target weight of 3 sets
     * weight 3 and preload true, while a target weight of 1 leaves the original weight in place.
     */
    public final void applyDefaultOverrides(IdConfig originalUnit, IdConfig targetUnit) {
        if (!TextUtils.isEmpty(targetUnit.getAdType())) {
            originalUnit.setAdType(targetUnit.getAdType());
            originalUnit.setEnabled(true);
        }
        if (targetUnit.getWeight() != 1) {
            originalUnit.setWeight(targetUnit.getWeight());
            originalUnit.setPreload(true);
        }
        if (targetUnit.getTimeout() != 0) {
            originalUnit.setTimeout(targetUnit.getTimeout());
            originalUnit.setAutoLoad(true);
        }
        if (targetUnit.isDisabledCache()) {
            originalUnit.setDisabledCache(targetUnit.isDisabledCache());
            originalUnit.setFallback(true);
        }
        // Only a false autoRefresh is carried over; mergeUnits then drops this unit from the
        // result.
        if (!targetUnit.isAutoRefresh()) {
            originalUnit.setAutoRefresh(targetUnit.isAutoRefresh());
            originalUnit.setRetry(true);
        }
        if (targetUnit.isCacheEnabled()) {
            originalUnit.setCacheEnabled(targetUnit.isCacheEnabled());
            originalUnit.setBidding(true);
        }
        if (targetUnit.getDynamic() != 0.0) {
            originalUnit.setDynamic(targetUnit.getDynamic());
            originalUnit.setConsentRequired(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getMaxApsId())) {
            originalUnit.setMaxApsId(targetUnit.getMaxApsId());
            originalUnit.setVerbose(true);
        }
        if (targetUnit.getApsType() != 2) {
            originalUnit.setApsType(targetUnit.getApsType());
            originalUnit.setLoaded(true);
        }
        // Units reach this method matched by id, so the id copied here equals the original's.
        if (!TextUtils.isEmpty(targetUnit.getId())) {
            originalUnit.setId(targetUnit.getId());
            originalUnit.setShowOnStart(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getMediation())) {
            originalUnit.setMediation(targetUnit.getMediation());
            originalUnit.setSkipNetwork(true);
        }
        if (!TextUtils.isEmpty(targetUnit.getExtraParameters())) {
            originalUnit.setExtraParameters(targetUnit.getExtraParameters());
            originalUnit.setAdaptive(true);
        }
        if (targetUnit.getUserValue() != null) {
            originalUnit.setUserValue(ConfigCopier.copyUserValue(targetUnit.getUserValue()));
            originalUnit.setSecure(true);
        }
    }

    /**
     * A unit is complete only when adType, id and mediation are all non-empty.
     */
    public final boolean isCompleteUnit(IdConfig idConfig) {
        return !TextUtils.isEmpty(idConfig.getAdType()) &&
                !TextUtils.isEmpty(idConfig.getId()) &&
                !TextUtils.isEmpty(idConfig.getMediation());
    }
}
