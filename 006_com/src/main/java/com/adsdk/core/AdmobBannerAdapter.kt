package com.adsdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

class AdmobBannerAdapter(
    private val adConfiguration: MediationBannerAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) :
    AdListener(), MediationBannerAd {

    companion object {
        private const val TAG = "AdmobMediationAdapter"
    }

    // The AdView used to load banner ads.
    private val adView: AdView = AdView(context).apply {
        adUnitId = getSdkKey().toString()
        setAdSize(adConfiguration.adSize)
        // This adapter is the view's AdListener, so load results and events arrive in the
        // overrides below.
        setAdListener(this@AdmobBannerAdapter)
    }

    // The callback used to forward ad events to the Google Mobile Ads SDK.
    private var adCallback: MediationBannerAdCallback? = null

    fun loadAd() {
        val sdkKey = getSdkKey()
        // The key is only checked for presence here; the AdView's unit ID was already set at
        // construction.
        if (TextUtils.isEmpty(sdkKey)) {
            val error = AdError(
                -1,
                "Failed to load banner ad from Admob. Missing or invalid Placement ID.", ""
            )
            Log.e(TAG, error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    // Return the banner as a view to be added to the ad container.
    override fun getView(): View {
        return adView
    }

    // Callback when the banner ad has successfully loaded. assign the callback.
    override fun onAdLoaded() {
        Log.d(TAG, "Ad was loaded.")
        // Clicks and impressions report through this callback; before a successful load they are
        // dropped.
        adCallback = adLoadCallback.onSuccess(this@AdmobBannerAdapter)
    }

    // Callback when the banner has failed to load. Forward the error to Google Mobile Ads SDK.
    override fun onAdFailedToLoad(error: LoadAdError) {
        Log.d(TAG, error.toString())
        adLoadCallback.onFailure(error)
    }

    override fun onAdClicked() {
        Log.d(TAG, "Ad was clicked.")
        adCallback?.reportAdClicked()
    }

    override fun onAdImpression() {
        Log.d(TAG, "Ad recorded an impression.")
        adCallback?.reportAdImpression()
    }

    private fun getSdkKey(): String? {
        return adConfiguration.serverParameters.getString("sdkKey")
    }

    // Access for the context.
    private val context: Context
        get() = adConfiguration.context
}
