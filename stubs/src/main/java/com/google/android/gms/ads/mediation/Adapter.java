// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.AdError;

import java.util.List;

/**
 * Base of a mediation adapter. A format the subclass does not override fails its load with an
 * AdError saying the format is not supported.
 */
public abstract class Adapter {
    /** Code of the failure reported for a format the adapter does not load. */
    public static final int ERROR_CODE_UNSUPPORTED_FORMAT = 7;

    public Adapter() {
    }

    public abstract com.google.android.gms.ads.VersionInfo getSDKVersionInfo();

    public abstract com.google.android.gms.ads.VersionInfo getVersionInfo();

    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback,
            List<MediationConfiguration> mediationConfigurations);

    public void loadBannerAd(MediationBannerAdConfiguration adConfiguration,
            MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        unsupported("banner", callback);
    }

    public void loadInterstitialAd(MediationInterstitialAdConfiguration adConfiguration,
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        unsupported("interstitial", callback);
    }

    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        unsupported("rewarded", callback);
    }

    public void loadNativeAd(MediationNativeAdConfiguration adConfiguration,
            MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        unsupported("native", callback);
    }

    private void unsupported(String format, MediationAdLoadCallback<?, ?> callback) {
        callback.onFailure(new AdError(ERROR_CODE_UNSUPPORTED_FORMAT,
                getClass().getName() + " does not support " + format + " ads.", "com.google.android.gms.ads"));
    }
}
