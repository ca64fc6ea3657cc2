/*
 * Loads a native ad through an AdLoader for the placement id taken from the mediation
 * configuration. An empty placement id fails with code 101 before any request is made. When an ad
 * arrives, it is wrapped in a NativeAdMapper together with the configuration's context and handed
 * to the load callback. The MediationNativeAdCallback returned by that call is kept, and the
 * AdLoader's listener forwards impressions and clicks to it. Until a load succeeds those events
 * are only logged.
 */
package com.adsdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Loads a native ad. On success the mediation layer receives a NativeAdMapper wrapping the
 * ad, not this object.
 */
class AdmobNativeAd constructor(
    private val adConfiguration: MediationNativeAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
): UnifiedNativeAdMapper() {

    /**
     * Assigned in handleNativeAdLoaded; impression and click events that arrive before then reach
     * only the log.
     */
    private var callback: MediationNativeAdCallback? = null

    private val context: Context
        get() = adConfiguration.context
    private val placementId: String
        get() = adConfiguration.getPlacementId()

    /**
     * Builds the mapper with the configuration's context; the callback the mediation layer returns
     * replaces any earlier one.
     */
    private fun handleNativeAdLoaded(ad: NativeAd) {
        Log.d("AdmobMediationAdapter", "Ad was loaded.")
        val nativeAdMapper = NativeAdMapper(ad, context)
        callback = adLoadCallback.onSuccess(nativeAdMapper)
    }

    fun loadAd() {
        // An empty string from getPlacementId, meaning a missing or unparsable parameter, ends the
        // load here with error 101.
        if (TextUtils.isEmpty(placementId)) {
            val adError = createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", adError.toString())
            adLoadCallback.onFailure(adError)
            return
        }

        // Combines three parts: the native ad handler, one listener for failure, impression and
        // click, and NativeAdOptions built with no settings. Nothing is requested until loadAd is
        // called on the built loader.
        val adLoader = AdLoader.Builder(context, this.placementId)
            .forNativeAd {
                handleNativeAdLoaded(it)
            }
            .withAdListener(
                object : AdListener() {
                    // The loaded ad is not held by this class, so a failure has no stored state to
                    // reset and only reaches the load callback.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the failure by logging, altering the UI, and so on.
                        Log.d("AdmobMediationAdapter", adError.toString())
                        adLoadCallback.onFailure(adError)
                    }

                    override fun onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                        callback?.reportAdImpression()
                    }

                    override fun onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d("AdmobMediationAdapter", "Ad was clicked")
                        callback?.reportAdClicked()
                    }
                })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .build())
            .build()

        val adRequest = AdRequest.Builder().build()
        // Starts the request; the result comes back either through forNativeAd or through
        // onAdFailedToLoad.
        adLoader.loadAd(adRequest)
    }
}
