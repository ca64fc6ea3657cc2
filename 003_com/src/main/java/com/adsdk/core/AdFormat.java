package com.adsdk.core;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有广告格式的枚举，封装不同平台下的广告名称
 */
public enum AdFormat {

    /** Banner 广告 */
    BANNER("banner", "BANNER"),

    /** MREC 广告 */
    MREC("mrec", "MREC"),

    /** Interstitial 广告 */
    INTERSTITIAL("interstitial", "INTER"),

    /** Rewarded 广告 */
    REWARDED("rewarded", "REWARDED"),
    /** Native 广告 */
    NATIVE("native", "NATIVE"),

    /** App Open 广告 */
    OPENADS("openAds", "APPOPEN");

    /**
     * Keyed by prilaRenCase, case-sensitive: "openAds" finds OPENADS, "openads" does not. Enum
     * constants exist before this block runs, so values() is complete.
     */
    public static final Map<String, AdFormat> formatsByOxCase = new HashMap<>();
    static {
        for (AdFormat format : values()) {
            formatsByOxCase.put(format.prilaRenCase, format);
        }
    }

    /** 应用SDK调用时使用的名称 */
    public final String prilaRenCase;

    /** MAX 平台内部记录使用的名称 */
    public final String maxCase;

    AdFormat(String prilaRenCase, String maxCase) {
        this.prilaRenCase = prilaRenCase;
        this.maxCase = maxCase;
    }

    public String getPrilaRenCase() {
        return prilaRenCase;
    }

    /**
     * 根据应用SDK使用的广告格式，获取MAX平台内部使用的广告格式
     *
     * @param prilaRenCase 应用SDK使用的广告格式
     * @return MAX平台内部使用的广告格式
     */
    public static String getMaxCaseByPrilaRenCase(String prilaRenCase) {
        AdFormat format = formatsByOxCase.get(prilaRenCase);

        // 找不到对应的格式，根据 debug 环境抛异常 or 返回 Unknown
        if (format == null) {
            // Unknown or null names throw when debug is enabled; otherwise they are logged and
            // reported as "Unknown".
            if (!OxAdSdkManager.getInstance().isDebugEnabled()) {
                AdEvents.logSdkExceptionFallback("AdFormat.getMaxCaseByPrilaRenCase", "IllegalArgumentException", "Unknown prilaRenCase: " + prilaRenCase, "return Unknown");
                return "Unknown";
            }
            throw new IllegalArgumentException("Unknown prilaRenCase: " + prilaRenCase);
        }
        return format.maxCase;
    }

    /**
     * 所有支持的广告格式
     */
    public static AdFormat[] allFormats() {
        // A new array each call, in declaration order, so callers may change it freely.
        return new AdFormat[]{
                BANNER,
                MREC,
                INTERSTITIAL,
                REWARDED,
                NATIVE,
                OPENADS
        };
    }
}
