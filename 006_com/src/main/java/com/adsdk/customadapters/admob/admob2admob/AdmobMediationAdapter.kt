/*
 * Bridges the Google Mobile Ads mediation Adapter interface to the SDK's own loader classes.
 * Initialization reports success at once. Each load call passes its configuration and callback to
 * a new loader of the matching format, starts that loader, then stores it in that format's field.
 * Each loader reports its result through the callback it was given. The adapter's version is built
 * from the SDK version that getSDKVersionInfo returns.
 */
package com.adsdk.customadapters.admob.admob2admob

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.adsdk.core.AdmobBannerAd
import com.adsdk.core.AdmobInterstitialAdapter
import com.adsdk.core.AdmobNativeAdapter
import com.adsdk.core.AdmobRewardedAdAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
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

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
@Suppress("TooManyFunctions")
open class AdmobMediationAdapter : Adapter() {

    companion object {
        const val TAG = "AdmobMediationAdapter"
    }

    /**
     * Each field holds only the most recent loader of its format. A new load of the same format
     * replaces the reference, and nothing in this class clears it.
     */
    private var bannerAdLoader: AdmobBannerAd? = null
    private var nativeAdLoader: AdmobNativeAdapter? = null
    private var interstitialAdLoader: AdmobInterstitialAdapter? = null
    private var rewardedAdLoader: AdmobRewardedAdAdapter? = null

    /**
     * Copies the major, minor and micro version into a new VersionInfo object.
     */
    private fun toAdapterVersion(version: VersionInfo): VersionInfo {
        // Only the three numeric fields are copied, so the result is a separate object from the
        // argument.
        return VersionInfo(version.majorVersion, version.minorVersion, version.microVersion)
    }

    /**
     * Returns the version of the Google Mobile Ads SDK.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        val version: VersionInfo = MobileAds.getVersion()
        return toAdapterVersion(version)
    }

    override fun initialize(
            context: Context,
            initCompleteCallback: InitializationCompleteCallback,
            configurations: List<MediationConfiguration>
    ) {
        Log.d(TAG, "initialize")

        // Success is reported right away. The context and configurations are never read, so no
        // network setup happens here.
        initCompleteCallback.onInitializationSucceeded()
    }

    /**
     * Load a banner ad.
     */
    override fun loadBannerAd(
            adConfiguration: MediationBannerAdConfiguration,
            callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // Loading starts before the field is assigned. Any callback that fires during
        // loadBannerAd() therefore runs while the field still holds the previous banner loader.
        AdmobBannerAd(adConfiguration, callback).also {
            it.loadBannerAd()
            bannerAdLoader = it
        }
    }

    /** Load a native ad. **/
    override fun loadNativeAd(
            adConfiguration: MediationNativeAdConfiguration,
            callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        AdmobNativeAdapter(adConfiguration, callback).also {
            it.loadAd()
            nativeAdLoader = it
        }
    }

    /**
     * Load a fullscreen ad.
     */
    override fun loadInterstitialAd(
            adConfiguration: MediationInterstitialAdConfiguration,
            callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        AdmobInterstitialAdapter(adConfiguration, callback).also {
            it.loadAd()
            interstitialAdLoader = it
        }
    }

    /** Load a Rewarded ad.  **/
    override fun loadRewardedAd(
            adConfiguration: MediationRewardedAdConfiguration,
            callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        AdmobRewardedAdAdapter(adConfiguration, callback).also {
            it.loadAd()
            rewardedAdLoader = it
        }
    }

    /**
     * Returns the adapter version, derived from the SDK version with a trailing ".0".
     */
    override fun getVersionInfo(): VersionInfo {
        // sdkVersionInfo is Kotlin property access to getSDKVersionInfo(). The appended ".0" adds
        // an extra part to the dotted string.
        val versionString = sdkVersionInfo.toString() + ".0"
        val versionsSize = 5

        // The dot is regex-escaped. dropLastWhile removes trailing empty pieces that Kotlin's
        // split keeps.
        val splits: Array<String> = versionString.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Every element up to the size checked is parsed, and a non-numeric part makes parseInt
        // throw NumberFormatException.
        if (splits.size >= 4) {
            val major = Integer.parseInt(splits[0])
            val minor = Integer.parseInt(splits[1])
            var micro: Int = Integer.parseInt(splits[2]) * 100 + Integer.parseInt(splits[3])
            if (splits.size >= versionsSize) {
                // A fifth part merges in as well. For example, "1.2.3.4.5" gives micro
                // (3*100+4)*100+5 = 30405.
                micro = micro * 100 + Integer.parseInt(splits[4])
            }

            return toAdapterVersion(VersionInfo(major, minor, micro))
        }

        // This is reached when the string has fewer than four dot-separated parts.
        val message = "Unexpected adapter version format: %s. Returning 0.0.0 for adapter version."

        Log.w(TAG, String.format(message, versionString))

        return toAdapterVersion(VersionInfo(0, 0, 0))
    }

}
