/*
 * Deep-copies an AdConfig tree so the copy can be edited without touching the source. Each copy
 * method returns null for null input; otherwise it creates a fresh object, assigns plain values
 * and strings as they are, and recurses into nested configs. The recursion runs from AdConfig into
 * its adapter, app and format maps, from each map value into an AdUnitBaseConfig, from that
 * config's id list into IdConfig copies, and from each IdConfig into its ThresholdConfig.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ConfigCopier {

    public static AdConfig copyAdConfig(AdConfig src) {
        if (src == null)
            return null;
        AdConfig dst = new AdConfig();
        dst.setAdapter(copyAdapter(src.getAdapter()));
        dst.setApp(copyApp(src.getApp()));
        dst.setBanner(copyMap(src.getBanner()));
        dst.setNativeAd(copyMap(src.getNativeAd()));
        dst.setMrec(copyMap(src.getMrec()));
        dst.setInterstitial(copyMap(src.getInterstitial()));
        dst.setRewarded(copyMap(src.getRewarded()));
        dst.setOpenAds(copyMap(src.getOpenAds()));
        return dst;
    }

    public static AdapterConfig copyAdapter(AdapterConfig src) {
        if (src == null)
            return null;
        AdapterConfig dst = new AdapterConfig();
        // Both network configs are rebuilt through copyNative, which carries over only the values
        // of getAppId and getApsAppId.
        dst.setAdmobConfig(copyNative(src.getAdmobConfig()));
        dst.setMaxConfig(copyNative(src.getMaxConfig()));
        return dst;
    }

    /**
     * The copy is always a HashMap, whatever the source type, so any ordering in the source map is
     * lost. Each value is cast to AdUnitBaseConfig, and a null value stays null. Keys are shared,
     * not copied.
     */
    public static Map copyMap(Map src) {
        if (src == null)
            return null;
        Map dst = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) src.entrySet()) {
            dst.put(entry.getKey(), copyThirdParty((AdUnitBaseConfig) entry.getValue()));
        }
        return dst;
    }

    public static AdNetworkConfig copyNative(AdNetworkConfig src) {
        if (src == null)
            return null;
        AdNetworkConfig dst = new AdNetworkConfig();
        dst.setAppId(src.getAppId());
        dst.setApsAppId(src.getApsAppId());
        return dst;
    }

    public static AdapterConfig2 copyApp(AdapterConfig2 src) {
        if (src == null)
            return null;
        AdapterConfig2 dst = new AdapterConfig2();
        // Only the payload map is copied deeply; the other app fields are assigned exactly as the
        // getters return them, so any mutable object among them stays shared with the source.
        dst.setMeta(src.getMeta());
        dst.setRegion(src.getRegion());
        dst.setLabel(src.getLabel());
        dst.setName(src.getName());
        dst.setFunction(src.getFunction());
        dst.setVersion(src.getVersion());
        dst.setDuration(src.getDuration());
        dst.setPayload(copyMap(src.getPayload()));
        return dst;
    }

    public static ThresholdConfig copyUserValue(ThresholdConfig src) {
        if (src == null)
            return null;
        ThresholdConfig dst = new ThresholdConfig();
        dst.setMinValue(src.getMinValue());
        dst.setMaxValue(src.getMaxValue());
        return dst;
    }

    public static AppUserValueConfig copyMrec(AppUserValueConfig src) {
        if (src == null)
            return null;
        AppUserValueConfig dst = new AppUserValueConfig();
        dst.setOrder(src.getOrder());
        dst.setVersion(src.getVersion());
        dst.setFunction(src.getFunction());
        dst.setDuration(src.getDuration());
        dst.setQuantity(src.getQuantity());
        dst.setSummary(src.getSummary());
        dst.setFactor(src.getFactor());
        return dst;
    }

    public static AdUnitBaseConfig copyThirdParty(AdUnitBaseConfig src) {
        if (src == null)
            return null;
        AdUnitBaseConfig dst = new AdUnitBaseConfig();
        dst.setExtraParameters(src.getExtraParameters());
        dst.setParallelCount(src.getParallelCount(0));
        dst.setAdId(src.getAdId());
        dst.setCloseReload(src.isCloseReload());
        dst.setFailReload(src.isFailReload());
        dst.setSilentLoad(src.isSilentLoad());
        dst.setCacheOnly(src.isCacheOnly());
        dst.setCacheSize(src.getCacheSize());
        dst.setReloadTime(src.getReloadTime());
        dst.setTimeout(src.getTimeout());
        dst.setMemoryLimit(src.getMemoryLimit());
        // The id list is copied element by element, so changing an IdConfig in the copy leaves the
        // source unit untouched.
        dst.setIds(copyList(src.getIds()));
        return dst;
    }

    /**
     * Copies each field by name; a field added to IdConfig without a matching line here comes out
     * at its default value in the copy.
     */
    public static IdConfig copyIdConfig(IdConfig src) {
        if (src == null)
            return null;
        IdConfig dst = new IdConfig();
        dst.setAdType(src.getAdType());
        dst.setEnabled(src.isEnabled());
        dst.setWeight(src.getWeight());
        dst.setPreload(src.isPreload());
        dst.setTimeout(src.getTimeout());
        dst.setAutoLoad(src.isAutoLoad());
        dst.setDisabledCache(src.isDisabledCache());
        dst.setFallback(src.isFallback());
        dst.setAutoRefresh(src.isAutoRefresh());
        dst.setRetry(src.isRetry());
        dst.setCacheEnabled(src.isCacheEnabled());
        dst.setBidding(src.isBidding());
        dst.setDynamic(src.getDynamic());
        dst.setConsentRequired(src.isConsentRequired());
        dst.setMaxApsId(src.getMaxApsId());
        dst.setVerbose(src.isVerbose());
        dst.setApsType(src.getApsType());
        dst.setLoaded(src.isLoaded());
        dst.setId(src.getId());
        dst.setShowOnStart(src.isShowOnStart());
        dst.setMediation(src.getMediation());
        dst.setSkipNetwork(src.isSkipNetwork());
        dst.setExtraParameters(src.getExtraParameters());
        dst.setAdaptive(src.isAdaptive());
        // userValue is the only nested object in IdConfig, and it is copied into a new
        // ThresholdConfig rather than shared.
        dst.setUserValue(copyUserValue(src.getUserValue()));
        dst.setSecure(src.isSecure());
        return dst;
    }

    public static List copyList(List src) {
        if (src == null)
            return null;
        // Preallocates the source size and keeps the element order. Each element must be an
        // IdConfig or null, and null elements stay null.
        List dst = new ArrayList(src.size());
        for (Object item : src) {
            dst.add(copyIdConfig((IdConfig) item));
        }
        return dst;
    }

}
