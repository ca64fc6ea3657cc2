/*
 * Builds independent copies of an ad configuration tree, with one static deepCopy overload per
 * config type, and each overload returns null for a null source. Copying an AdConfig fans out to
 * the adapter, app and per-format sections, which copy their own children in turn, so the chain
 * reaches AdUnitConfig, its IntervalConfig and IdConfig list, and each IdConfig's AdPair. Java
 * picks the overload from the static type of each getter's result, so a new nested config type
 * needs its own overload before it is copied rather than passed through. Strings, numbers,
 * booleans and any other value without an overload here go to the setter exactly as the getter
 * returns it.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it serves as a holder of copy functions
 * and cannot be instantiated directly.
 */
public abstract class AdConfigCopier {

    // --- AdConfig ---
    public static AdConfig deepCopy(AdConfig source) {
        if (source == null) return null;
        AdConfig target = new AdConfig();
        // Each section is copied through the overload matching its getter's static type; a null
        // section stays null in the copy instead of becoming an empty object.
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
        // Both network sections go through the overload chosen by their getters' static type, so a
        // missing section stays null in the copy as well.
        target.setAdmob(deepCopy(source.getAdMob()));
        target.setMax(deepCopy(source.getMax()));
        return target;
    }

    // --- Map<String, AdUnitConfig> ---
    public static Map<String, AdUnitConfig> deepCopy(Map<String, AdUnitConfig> source) {
        if (source == null) return null;
        // A new HashMap is filled, so the copy shares no map with the source; keys are reused as
        // they are, and values are copied per entry. An entry whose value is null keeps a null
        // value, because the AdUnitConfig overload returns null for it. The copy's iteration order
        // follows HashMap rules, not the source map's order.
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
        target.setPackageName(source.getPackageName());
        // The app version is read with getAppVersion and written with setVersion; the user-value
        // section is the only child rebuilt through another overload here.
        target.setVersion(source.getAppVersion());
        target.setMediation(source.getMediation());
        target.setDaysOfNewUser(source.getDaysOfNewUser());
        target.setDepthUserLevel(source.getDepthUserLevel());
        target.setEventLevel(source.getEventLevel());
        target.setGeoConsent(source.getGeoConsent());
        target.setUserValue(deepCopy(source.getUserValueConfig()));
        return target;
    }

    // --- AppUserValueConfig ---
    public static AppUserValueConfig deepCopy(AppUserValueConfig source) {
        if (source == null) return null;
        AppUserValueConfig target = new AppUserValueConfig();
        // No nested config is rebuilt for this type; each getter result goes directly to its
        // matching setter.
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
        // Most settings come as a value plus its has-flag, and both halves are copied, so the copy
        // reports the same settings as present or absent as the source does.
        target.setAdUnitName(source.getAdUnitName());
        target.setExtraParameters(source.getExtraParameters());
        target.setHasExtraParameters(source.hasExtraParameters());
        // The parallel count is read through getConcurrency(0), so the copy receives whatever that
        // getter returns for argument 0.
        target.setParallelCount(source.getConcurrency(0));
        target.setHasParallelCount(source.hasParallelCount());
        target.setCacheModel(source.getCacheModel());
        target.setHasCacheModel(source.hasCacheModel());
        target.setCloseReload(source.isAutoReloadEnabled());
        target.setHasCloseReload(source.hasCloseReload());
        target.setReloadAfterFailed(source.isRetryEnabled());
        target.setHasFailReload(source.hasFixedReloadAfterFailed());
        target.setCacheSize(source.getCacheSize());
        target.setHasCacheSize(source.hasCacheSize());
        target.setReloadTime(source.getRetryDelayConfig());
        target.setHasReloadSquare(source.hasReloadSquare());
        target.setTimeout(source.getLoadTimeoutSeconds());
        target.setHasTimeout(source.hasTimeout());
        target.setMemoryLimit(source.getMemoryLimit());
        target.setHasMemoryLimit(source.hasMemoryLimit());
        target.setShowCountHour(source.getHourlyShowLimit());
        target.setHasShowCountHour(source.hasShowCountHour());
        target.setShowCountDaily(source.getDailyShowLimit());
        target.setHasShowCountDaily(source.hasShowCountDaily());
        target.setShowStartLevelDaily(source.getDailyPassedLevelLimit());
        target.setHasShowStartLevelDaily(source.hasShowStartLevelDaily());
        target.setShowInterval(source.getShowIntervalSeconds());
        target.setHasShowInterval(source.hasShowInterval());
        target.setExpirationTimeSeconds(source.getExpirySeconds());
        target.setHasExpirationTimeSeconds(source.hasExpirationTimeSeconds());
        // Only the interval config and the ID-config list are rebuilt through other overloads;
        // extra parameters and the retry delay config are handed over as their getters return
        // them.
        target.setIntervalConfig(deepCopy(source.getIntervalConfig()));
        target.setHasGlobalShowInterval(source.hasGlobalShowInterval());
        // Goes through the List overload at the end of this class, which copies each IdConfig and,
        // through it, each AdPair.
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
        // Getter and setter names differ in several pairs, such as isBidding into
        // setBiddingEnabled and isFullScreenOrBidding into setBidding. Each pairing exists only in
        // this method, so a field added to IdConfig needs its own explicit line here.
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
        // The user value is the only IdConfig child rebuilt through another overload, and it
        // yields a fresh AdPair.
        target.setUserValue(deepCopy(source.getUserValue()));
        target.setTestMode(source.isTestMode());
        return target;
    }

    // --- AdPair ---
    public static AdPair deepCopy(AdPair source) {
        if (source == null) return null;
        AdPair target = new AdPair();
        // getHigh feeds the high threshold and getLow the low one.
        target.setHighThreshold(source.getHigh());
        target.setLowThreshold(source.getLow());
        return target;
    }

    // --- List<IdConfig> ---
    public static List<IdConfig> deepCopy(List<IdConfig> source) {
        if (source == null) return null;
        // The new ArrayList is sized to the source and keeps element order. A null element stays
        // null, because the IdConfig overload returns null for it, and an empty source yields an
        // empty, non-null list.
        List<IdConfig> target = new ArrayList<>(source.size());
        for (IdConfig item : source) {
            target.add(deepCopy(item));
        }
        return target;
    }
}
