/*
 * Wraps a Google AdView as a mediation banner: the constructor builds the view from the mediation
 * configuration and registers itself as the view's listener, loadBannerAd starts a request, and
 * the listener overrides pass the load outcome to adLoadCallback. The callback returned on success
 * is kept and later receives click and impression reports.
 */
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

class AdmobBannerAd(
    val adConfiguration: MediationBannerAdConfiguration,
    val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : AdListener(), MediationBannerAd {

    private var callback: MediationBannerAdCallback? = null
    /**
     * context and sdkKey are getters over adConfiguration, so this initializer can use them even
     * though they are declared below it.
     */
    private val adView: AdView =
        AdView(context).apply {
            adUnitId = "$sdkKey"
            setAdSize(adConfiguration.adSize)
            adListener = this@AdmobBannerAd
        }

    val context: Context
        get() = adConfiguration.context

    val sdkKey: String?
        get() = adConfiguration.serverParameters.getString("sdkKey")

    fun loadBannerAd() {
        // An empty or absent sdkKey fails the load through adLoadCallback with code -1, and no
        // request is sent.
        if (TextUtils.isEmpty(sdkKey)) {
            val error =
                AdError(
                    -1,
                    "Failed to load banner ad from Admob. Missing or invalid Placement ID.",
                    ""
                )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }

    override fun getView(): View = adView

    /** AdListener implementation. */
    override fun onAdLoaded() {
        Log.d("AdmobMediationAdapter", "Ad was loaded.")
        // Until this runs, callback stays null, so any earlier clicks or impressions are not
        // reported.
        callback = adLoadCallback.onSuccess(this)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d("AdmobMediationAdapter", adError.toString())
        adLoadCallback.onFailure(adError)
    }

    override fun onAdClicked() {
        Log.d("AdmobMediationAdapter", "Ad was clicked.")
        callback?.reportAdClicked()
    }

    override fun onAdImpression() {
        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
        callback?.reportAdImpression()
    }
}
