/*
 * Plugs into the Google Mobile Ads mediation framework as an adapter that hands every ad request
 * to loader classes from com.adsdk.core. initialize reports success at once. Each load call then
 * builds a loader for its format from the configuration and callback it receives, starts it, and
 * keeps it in a per-format field. The loaders, not this class, report results back through the
 * callback, and both version methods derive their numbers from the running Mobile Ads SDK version.
 */
package com.adsdk.customadapters.admob.admob2admob

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.adsdk.core.AdmobInterstitialAd
import com.adsdk.core.AdmobNativeAd
import com.adsdk.core.AdmobRewardedAd
import com.adsdk.core.BannerAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo

@Keep
open class AdmobMediationAdapter() : Adapter() {
    companion object {
        const val TAG = "AdmobMediationAdapter"
    }
    /**
     * Each field holds the most recent loader of its format; a second load of the same format
     * replaces the reference, so only one loader per format is held here.
     */
    private var bannerAdLoader: BannerAdapter? = null
    private var nativeAdLoader: AdmobNativeAd? = null
    private var interstitialAdLoader: AdmobInterstitialAd? = null
    private var rewardedAdLoader: AdmobRewardedAd? = null

    /**
     * Copies major, minor and micro from the SDK's public VersionInfo into the mediation
     * VersionInfo type that the Adapter methods must return.
     */
    private fun toAdapterVersion(version: com.google.android.gms.ads.VersionInfo): VersionInfo {
        return VersionInfo(
                version.majorVersion,
                version.minorVersion,
                version.microVersion
        )
    }

    /**
     * Reports the version of the Mobile Ads SDK linked into the app, as returned by
     * MobileAds.getVersion().
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return toAdapterVersion(MobileAds.getVersion())
    }

    /**
     * Builds an adapter version from the SDK version string with ".0" appended; with a string such
     * as "22.6.0" the parts are 22, 6, 0 and 0, so the result is 22.6.(0*100+0), that is 22.6.0.
     */
    override fun getVersionInfo(): VersionInfo {
        val versionString = getSDKVersionInfo().toString() + ".0"
        // Kotlin's split with limit 0 keeps trailing empty parts, and dropLastWhile removes them
        // so a trailing dot does not count as a component.
        val splits = Regex("\\.").split(versionString, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Fewer than four parts falls to the warning branch; any part that is not a plain integer
        // makes toInt throw NumberFormatException instead of reaching that branch.
        if (splits.size >= 4) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            // Remaining components are packed into the micro version, two digits each
            var micro = splits[2].toInt() * 100 + splits[3].toInt()
            if (splits.size >= 5) {
                // A fifth part shifts the packed value two more digits, e.g. parts 1, 2, 3, 4, 5
                // give micro 304 and then 30405; parts past the fifth are ignored.
                micro = micro * 100 + splits[4].toInt()
            }
            return toAdapterVersion(com.google.android.gms.ads.VersionInfo(major, minor, micro))
        } else {
            val warningMsg = String.format(
                    "Unexpected adapter version format: %s. "
                            + "Returning 0.0.0 for adapter version.",
                    versionString)
            Log.w(TAG, warningMsg)
            // Returns 0.0.0 instead of throwing, after logging the string that could not be
            // parsed.
            return toAdapterVersion(com.google.android.gms.ads.VersionInfo(0, 0, 0))
        }
    }

    override fun initialize(
            context: Context,
            initCompleteCallback: InitializationCompleteCallback,
            configurations: List<MediationConfiguration>
    ) {
        Log.d(TAG, "initialize")
        // Success is reported without reading the context or the configurations, so no
        // per-configuration setup runs here.
        initCompleteCallback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
            adConfiguration: MediationBannerAdConfiguration,
            callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // apply starts the load before the assignment, so the field is set only after loadAd
        // returns, and not at all if it throws.
        bannerAdLoader = BannerAdapter(adConfiguration, callback).apply { loadAd() }
    }


    override fun loadNativeAd(
            adConfiguration: MediationNativeAdConfiguration,
            callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        // Native requests follow the same pattern, with the loader receiving the callback that
        // expects a UnifiedNativeAdMapper.
        nativeAdLoader = AdmobNativeAd(adConfiguration, callback).apply { loadAd() }
    }

    override fun loadInterstitialAd(
            adConfiguration: MediationInterstitialAdConfiguration,
            callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        interstitialAdLoader = AdmobInterstitialAd(adConfiguration, callback).apply { loadAd() }
    }

    override fun loadRewardedAd(
            adConfiguration: MediationRewardedAdConfiguration,
            callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        rewardedAdLoader = AdmobRewardedAd(adConfiguration, callback).apply { loadAd() }
    }
}
