/*
 * Loads a native ad for a mediation request through the Google Mobile Ads AdLoader, using the same
 * sdkKey server parameter and early failure as the interstitial path. The loaded ad is wrapped in
 * a NativeAdMapper with the configuration's context and passed to onSuccess. The callback returned
 * there is stored so that the loader's impression and click events can be forwarded. Load failures
 * go straight to adLoadCallback.
 */
package com.adsdk.core

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Native counterpart of the interstitial adapter; a [NativeAdMapper] filled from the loaded ad is
 * what gets passed to onSuccess.
 */
class AdmobNativeAdapter(
    val adConfiguration: MediationNativeAdConfiguration,
    val adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
) : UnifiedNativeAdMapper() {
    /**
     * Null until forNativeAd runs; the safe calls drop any impression or click events that arrive
     * earlier.
     */
    private var nativeAdCallback: MediationNativeAdCallback? = null

    fun getAdContext(): Context {
        return adConfiguration.context
    }

    // The ad unit id is passed in the server parameters under "sdkKey"
    fun getSdkKey(): String? {
        return adConfiguration.serverParameters.getString("sdkKey")
    }

    fun loadAd() {
        val sdkKey = getSdkKey()
        // A null or empty id ends the request here with error code -1, and no loader is built.
        if (sdkKey.isNullOrEmpty()) {
            val error = AdError(
                -1,
                "Failed to load interstitial ad from Admob. " + "Missing or invalid Placement ID.",
                ""
            )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        val adLoader = AdLoader.Builder(getAdContext(), sdkKey)
            .forNativeAd { nativeAd ->
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                // The adapter itself is not passed on; the new NativeAdMapper is what the
                // mediation side renders, while this class keeps only the returned callback.
                nativeAdCallback = adLoadCallback.onSuccess(NativeAdMapper(nativeAd, getAdContext()))
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", adError.toString())
                    adLoadCallback.onFailure(adError)
                }

                override fun onAdImpression() {
                    Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                    nativeAdCallback?.reportAdImpression()
                }

                override fun onAdClicked() {
                    Log.d("AdmobMediationAdapter", "Ad was clicked")
                    nativeAdCallback?.reportAdClicked()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        // The request is asynchronous: loadAd returns at once, and the result arrives through
        // forNativeAd or onAdFailedToLoad.
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
