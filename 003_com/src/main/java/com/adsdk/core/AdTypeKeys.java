package com.adsdk.core;

/**
 * Format key strings, each taken once from AdFormat.getPrilaRenCase() when the class loads.
 */
public abstract class AdTypeKeys {

    public static final  String banner = AdFormat.BANNER.getPrilaRenCase();
    public static final String nativeAd = AdFormat.NATIVE.getPrilaRenCase();
    public static final String mrec = AdFormat.MREC.getPrilaRenCase();
    public static final String interstitial = AdFormat.INTERSTITIAL.getPrilaRenCase();
    public static final String rewarded = AdFormat.REWARDED.getPrilaRenCase();
    public static final String openAds = AdFormat.OPENADS.getPrilaRenCase();

}
