/*
 * Wraps a mediation banner request in an AdView load and passes the result back. The AdView is
 * built when this object is created. It takes its unit ID and size from the configuration and uses
 * this object as its listener. loadAd then starts the request. On a successful load, this object
 * is handed to the load callback, and the banner callback it returns is kept so later clicks and
 * impressions can be forwarded.
 */
package com.adsdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

class BannerAdapter(
        private val adConfiguration: MediationBannerAdConfiguration,
        private val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : AdListener(), MediationBannerAd {
    /**
     * Built during construction; the context and placementId getters read adConfiguration, which
     * is already assigned as a constructor property, so they are usable here.
     */
    private val adView: AdView = AdView(context).apply {
        adUnitId = this@BannerAdapter.placementId
        setAdSize(adConfiguration.adSize)
        adListener = this@BannerAdapter
    }
    private var bannerCallback: MediationBannerAdCallback? = null

    val context: Context
        get() = adConfiguration.context
    val placementId: String
        get() = adConfiguration.getPlacementId()

    fun loadAd() {
        // An empty placement ID fails the load at once with code 101 and never touches the AdView.
        if (TextUtils.isEmpty(placementId)) {
            val error = createAdError(
                    101,
                    "Failed to load banner ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun getView(): View {
        return adView
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d("AdmobMediationAdapter", adError.toString())
        adLoadCallback.onFailure(adError)
    }

    override fun onAdLoaded() {
        Log.d("AdmobMediationAdapter", "Ad was loaded.")
        // The returned callback is the only route for reporting clicks and impressions.
        bannerCallback = adLoadCallback.onSuccess(this)

    }

    override fun onAdClicked() {
        Log.d("AdmobMediationAdapter", "Ad was clicked.")
        // Before a successful load bannerCallback is null, so clicks, and impressions below, are
        // dropped rather than reported.
        if (bannerCallback != null) {
            bannerCallback!!.reportAdClicked()
        }
    }

    override fun onAdImpression() {
        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
        if (bannerCallback != null) {
            bannerCallback!!.reportAdImpression()
        }
    }
}
