package com.adsdk.core;

/**
 * Format key strings, each taken once from AdFormat.getPrilaRenCase() when the class loads.
 */
public abstract class AdTypeKeys {

    public static final  String BANNER = AdFormat.BANNER.getPrilaRenCase();
    public static final String NATIVE = AdFormat.NATIVE.getPrilaRenCase();
    public static final String NATIVE_AD = NATIVE;
    public static final String MREC = AdFormat.MREC.getPrilaRenCase();
    public static final String INTERSTITIAL = AdFormat.INTERSTITIAL.getPrilaRenCase();
    public static final String REWARDED = AdFormat.REWARDED.getPrilaRenCase();
    public static final String OPEN_ADS = AdFormat.OPENADS.getPrilaRenCase();
    public static final String APP_OPEN = OPEN_ADS;

}
