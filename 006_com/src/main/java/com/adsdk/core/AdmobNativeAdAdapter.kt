/*
 * Loads a native ad through a Google Mobile Ads AdLoader, using the sdkKey server parameter as the
 * ad unit ID. The result goes to the mediation layer as a NativeAdMapper built from the loaded ad
 * and context. Load success and failure go to adLoadCallback. Impression and click events from the
 * AdListener go to adCallback, which is filled in only when onSuccess returns it.
 */
package com.adsdk.core

import android.content.Context
import android.text.TextUtils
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
 * The loaded ad's assets are copied into a NativeAdMapper, which is handed to onSuccess.
 */
class AdmobNativeAdAdapter(
    private val adConfiguration: MediationNativeAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
) : UnifiedNativeAdMapper() {

    companion object {
        private const val TAG = "AdmobMediationAdapter"
    }

    private var adCallback: MediationNativeAdCallback? = null
    fun loadAd() {

        val sdkKey = getSdkKey()
        // A null or zero-length sdkKey fails the load at once with code -1, before any AdLoader is
        // built.
        if (TextUtils.isEmpty(sdkKey)) {
            val error = AdError(
                -1,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.", ""
            )
            Log.e(TAG, error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        // toString only converts the checked nullable key; the loader uses it as the ad unit ID.
        val builder = AdLoader.Builder(context, sdkKey.toString())

        builder.forNativeAd { nativeAd ->
            Log.d(TAG, "Ad was loaded.")
            // onSuccess receives a new NativeAdMapper rather than this adapter, and the callback
            // it returns is kept for the impression and click reports below.
            adCallback= adLoadCallback.onSuccess(NativeAdMapper(nativeAd, context))
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.toString())
                adLoadCallback.onFailure(adError)
            }

            // Until a load succeeds adCallback is null, so impressions and clicks reported earlier
            // are dropped.
            override fun onAdImpression() {
                Log.d(TAG, "Ad recorded an impression.")
                adCallback?.reportAdImpression()
            }

            override fun onAdClicked() {
                Log.d(TAG, "Ad was clicked")
                adCallback?.reportAdClicked()
            }

        }).withNativeAdOptions(NativeAdOptions.Builder().build())
        // The native handler, listener and options must all be registered on the builder before
        // build, because the AdLoader takes its settings from the builder at this point.
        val adLoader = builder.build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }
    private fun getSdkKey(): String? {
        return adConfiguration.serverParameters.getString("sdkKey")
    }
    private val context: Context
        get() = adConfiguration.context
}
