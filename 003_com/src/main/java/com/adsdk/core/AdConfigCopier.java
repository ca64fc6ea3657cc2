package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static copies of the config tree. A null input gives null at every level. Only nested types with
 * their own overload here are rebuilt recursively. Every other field is passed to the target's
 * setter exactly as the getter returns it. The overload is chosen by the argument's static type.
 */
public abstract class AdConfigCopier {

    // --- AdConfig ---
    public static AdConfig deepCopy(AdConfig source) {
        if (source == null) return null;
        AdConfig target = new AdConfig();
        target.setAdapter(deepCopy(source.getAdapter()));
        target.setApp(deepCopy(source.getApp()));
        target.setBanner(deepCopy(source.getBanner()));
        target.setNativeAd(deepCopy(source.getNativeAd()));
        target.setMrec(deepCopy(source.getMrec()));
        target.setInterstitial(deepCopy(source.getInterstitial()));
        target.setRewarded(deepCopy(source.getRewarded()));
        target.setOpenAds(deepCopy(source.getOpenAds()));
        return target;
    }

    // --- AdAdapter ---
    public static AdAdapter deepCopy(AdAdapter source) {
        if (source == null) return null;
        AdAdapter target = new AdAdapter();
        target.setAdUnits(deepCopy(source.getAdUnits()));
        target.setNetworks(deepCopy(source.getNetworks()));
        return target;
    }

    // --- Map<String, AdUnitConfig> ---
    public static Map<String, AdUnitConfig> deepCopy(Map<String, AdUnitConfig> source) {
        if (source == null) return null;
        // Always a HashMap, so any iteration order of the source map is lost. Keys are reused, and
        // null values stay null entries.
        Map<String, AdUnitConfig> target = new HashMap<>();
        for (Map.Entry<String, AdUnitConfig> entry : source.entrySet()) {
            target.put(entry.getKey(), deepCopy(entry.getValue()));
        }
        return target;
    }

    // --- AdNetworkConfig ---
    public static AdNetworkConfig deepCopy(AdNetworkConfig source) {
        if (source == null) return null;
        AdNetworkConfig target = new AdNetworkConfig();
        target.setAppId(source.getAppId());
        target.setApsAppId(source.getApsAppId());
        return target;
    }

    // --- AppConfig ---
    public static AppConfig deepCopy(AppConfig source) {
        if (source == null) return null;
        AppConfig target = new AppConfig();
        target.setBundleId(source.getBundleId());
        target.setStoreUrl(source.getStoreUrl());
        target.setPlatform(source.getPlatform());
        target.setVersion(source.getVersion());
        target.setCategory(source.getCategory());
        target.setName(source.getName());
        target.setExtras(source.getExtras());
        target.setNetworkConfig(deepCopy(source.getNetworkConfig()));
        return target;
    }

    // --- AppUserValueConfig ---
    public static AppUserValueConfig deepCopy(AppUserValueConfig source) {
        if (source == null) return null;
        AppUserValueConfig target = new AppUserValueConfig();
        target.setOrder(source.getOrder());
        target.setVersion(source.getVersion());
        target.setFunction(source.getFunction());
        target.setDuration(source.getDuration());
        target.setQuantity(source.getQuantity());
        target.setSummary(source.getSummary());
        target.setFactor(source.getFactor());
        return target;
    }

    // --- AdUnitConfig ---
    public static AdUnitConfig deepCopy(AdUnitConfig source) {
        if (source == null) return null;
        AdUnitConfig target = new AdUnitConfig();
        target.setAdUnitId(source.getAdUnitId());
        target.setValue(source.getValue(0));
        target.setDescription(source.getDescription());
        target.setAdType(source.getAdType());
        target.setAdFormat(source.getAdFormat());
        target.setRefreshRate(source.getRefreshRate());
        target.setPriority(source.getPriority());
        target.setTitle(source.getTitle());
        target.setLoadTimeout(source.getLoadTimeout());
        target.setShowLimit(source.getShowLimit());
        target.setFloorPrice(source.getFloorPrice());
        target.setBidFloor(source.getBidFloor());
        target.setRewardAmount(source.getRewardAmount());
        target.setCurrency(source.getCurrency());
        target.setCountry(source.getCountry());
        target.setPlacement(source.getPlacement());
        target.setAdConfig(deepCopy(source.getAdConfig()));
        target.setEnabled(source.getEnabled());
        target.setInterval(source.getInterval());
        target.setMaxAds(source.getMaxAds());
        target.setMinAds(source.getMinAds());
        target.setGroupId(source.getGroupId());
        target.setPlacementType(source.getPlacementType());
        target.setSdkKey(source.getSdkKey());
        target.setBudget(source.getBudget());
        target.setDebug(source.getDebug());
        target.setLabel(source.getLabel());
        target.setOrder(source.getOrder());
        target.setCacheTtl(source.getCacheTtl());
        target.setSegment(source.getSegment());
        target.setIdConfigs(deepCopy(source.getIdConfigs()));
        return target;
    }

    // --- IntervalConfig ---
    public static IntervalConfig deepCopy(IntervalConfig source) {
        if (source == null) return null;
        IntervalConfig target = new IntervalConfig();
        target.setIntervalTime(source.getIntervalTime());
        target.setIntervalType(source.getIntervalType());
        target.setGroup(source.getGroup());
        return target;
    }

    // --- IdConfig ---
    public static IdConfig deepCopy(IdConfig source) {
        if (source == null) return null;
        IdConfig target = new IdConfig();
        target.setAdType(source.getAdType());
        target.setBiddingEnabled(source.isBidding());
        target.setWeight(source.getWeight());
        target.setAutoRefresh(source.isAutoRefresh());
        target.setTimeout(source.getTimeout());
        target.setPreloadEnabled(source.isPreloadEnabled());
        target.setBidding(source.isFullScreenOrBidding());
        target.setSkipOnFail(source.isSkipOnFail());
        target.setFullScreen(source.isFullScreen());
        target.setShowOnLaunch(source.isShowOnLaunch());
        target.setFallbackEnabled(source.isFallbackEnabled());
        target.setDebugMode(source.isDebugMode());
        target.setDynamic(source.getDynamic());
        target.setTrackImpressions(source.isTrackImpressions());
        target.setMaxApsId(source.getMaxApsId());
        target.setClickable(source.isClickable());
        target.setApsType(source.getApsType());
        target.setHasTimeout(source.hasTimeoutEnabled());
        target.setAdId(source.getAdId());
        target.setMuted(source.isMuted());
        target.setMediation(source.getMediation());
        target.setCloseable(source.isCloseable());
        target.setExtraParameters(source.getExtraParameters());
        target.setPersistent(source.isPersistent());
        target.setUserValue(deepCopy(source.getUserValue()));
        target.setTestMode(source.isTestMode());
        return target;
    }

    // --- AdPair ---
    public static AdPair deepCopy(AdPair source) {
        if (source == null) return null;
        AdPair target = new AdPair();
        target.setFirst(source.getFirst());
        target.setSecond(source.getSecond());
        return target;
    }

    // --- List<IdConfig> ---
    public static List<IdConfig> deepCopy(List<IdConfig> source) {
        if (source == null) return null;
        // Keeps source order and size. A null item stays null at the same position.
        List<IdConfig> target = new ArrayList<>(source.size());
        for (IdConfig item : source) {
            target.add(deepCopy(item));
        }
        return target;
    }
}
