/*
 * Adapts a Google AdView banner to the mediation banner interface. The constructor builds an
 * AdView from the configuration's ad size and "sdkKey" server parameter, and loadBannerAd starts
 * the request. This object is the AdView's listener, so the load result arrives here and becomes a
 * failure or success on the load callback. The callback returned on success is kept and used to
 * report later clicks and impressions.
 */
package com.adsdk.mediation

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

/**
 * Mediation banner bridge for AdMob custom adapters.
 * Wraps an AdView and forwards Google SDK callbacks.
 */
class AdmobBannerAd(
    private val adConfiguration: MediationBannerAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : AdListener(), MediationBannerAd {

    /**
     * Built during construction. The context getter reads adConfiguration directly, so it works
     * before the properties declared below it. Registering this object as the listener sends every
     * load and interaction event to the overrides in this class.
     */
    private val adView: AdView = AdView(context).apply {
        adUnitId = sdkKey.toString()
        setAdSize(adConfiguration.adSize)
        adListener = this@AdmobBannerAd
    }
    /**
     * Null until onAdLoaded, so clicks or impressions that arrive before a successful load are
     * dropped.
     */
    private var adCallback: MediationBannerAdCallback? = null

    fun loadBannerAd() {
        // A missing SDK key in the server parameters fails the load.
        if (TextUtils.isEmpty(sdkKey)) {
            // TextUtils.isEmpty counts both null and an empty string as missing. The failure uses
            // code -1 with an empty domain and never reaches AdView.loadAd.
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

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun getView(): View {
        return adView
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("AdmobMediationAdapter", loadAdError.toString())
        adLoadCallback.onFailure(loadAdError)
    }

    override fun onAdLoaded() {
        Log.d("AdmobMediationAdapter", "Ad was loaded.")
        adCallback = adLoadCallback.onSuccess(this)
    }

    override fun onAdClicked() {
        Log.d("AdmobMediationAdapter", "Ad was clicked.")
        adCallback?.reportAdClicked()
    }

    override fun onAdImpression() {
        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
        adCallback?.reportAdImpression()
    }

    private val context: Context
        get() = adConfiguration.context

    private val sdkKey: String?
        get() = adConfiguration.serverParameters.getString("sdkKey")
}
